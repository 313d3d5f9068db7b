/*
 * Reuses the purchase screen but offers only pn_vip, which savePurchase records as VIP.
 */
package net.dorvidor.music;

import java.util.Collections;
import java.util.List;

public class BillingInappVIPActivity extends BillingInappActivity {

    @Override
    protected List<String> getProductIds() {
        return Collections.singletonList("pn_vip");
    }
}
