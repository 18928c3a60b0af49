package billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the second store's purchase screen, which is not rebuilt here. Started for a result
 * with the product in StoreBilling.EXTRA_PRODUCT_ID, it answers RESULT_OK with that product only
 * when StoreBilling.paid (tests alone set it), else RESULT_CANCELED, and closes.
 */
public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (StoreBilling.paid)
            setResult(RESULT_OK, new Intent().putExtra(StoreBilling.EXTRA_PRODUCT_ID, getIntent().getStringExtra(StoreBilling.EXTRA_PRODUCT_ID)));
        else
            setResult(RESULT_CANCELED);
        finish();
    }
}
