package app.ota;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

// Kind 1 starts the given intent for a result and hands back its code and data as a LaunchResult.
public final class ResultContractFactory extends ActivityResultContract<Intent, Object> {
    public final int kind;

    public ResultContractFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public Object parseResult(int resultCode, Intent intent) {
        return new LaunchResult(resultCode, intent);
    }
}
