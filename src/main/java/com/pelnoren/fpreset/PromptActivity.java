/*
 * The reset prompt that AutoResetService opens after the Secure Folder is left: asks for the
 * owner's fingerprint with the system's biometric prompt, so the sensor is used once more outside
 * the Secure Folder, records the outcome once and closes.
 */
package com.pelnoren.fpreset;

import android.app.Activity;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.os.CancellationSignal;

public class PromptActivity extends Activity {
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BiometricPrompt prompt = new BiometricPrompt.Builder(this)
                .setTitle(getString(R.string.prompt_title))
                .setDescription(getString(R.string.prompt_text))
                .setNegativeButton(getString(R.string.action_cancel), getMainExecutor(),
                        (d, w) -> finishWith(false))
                .build();
        prompt.authenticate(new CancellationSignal(), getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        finishWith(true);
                    }
                    @Override public void onAuthenticationError(int code, CharSequence msg) {
                        finishWith(false);
                    }
                });
    }

    private void finishWith(boolean ok) {
        if (done) return;
        done = true;
        Db.get(this).log("reset", "prompt", ok);
        finish();
    }
}
