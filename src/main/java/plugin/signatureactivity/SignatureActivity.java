/*
 * Shows a full-screen signature view with an OK button, built in code rather than from layout
 * resources. When OK is tapped, the activity hands that same view to PMEngine.continuePurchase and
 * then closes itself.
 */
package plugin.signatureactivity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PMCore.PMSignatureView;

public class SignatureActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        final Button buttonOK = new Button(this);
        buttonOK.setText("OK");

        final PMSignatureView signatureView = new PMSignatureView(this);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("[PAYME SDK]", "Signature confirmed, try to continue...");
                // The view instance the user drew on is what continuePurchase receives; finish
                // runs only after this call returns.
                PMEngine.continuePurchase(signatureView);
                Log.d("[PAYME SDK]", "Signature passed successfully, closing signature activity...");
                finish();
            }
        });

        RelativeLayout contentView = new RelativeLayout(this);

        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams signatureLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);


        buttonOK.setLayoutParams(buttonLayoutParams);
        signatureView.setLayoutParams(signatureLayoutParams);
        contentView.addView(signatureView);
        // The button is added after the view, so it is drawn over the view. Neither has placement
        // rules, so both sit at the top of the layout.
        contentView.addView(buttonOK);

        setContentView(contentView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        Log.d("[PAYME SDK]", "Signature activity initialized");
    }
}
