package com.soltelix.mtpc.passenger.ui;

/**
 * Parcel form: the shared-ride form with order type 3; its pay-for-another name and phone are the
 * receiver's.
 */
public class XJWLActivity extends PCOptionActivity {
    @Override
    protected int getOrderType() {
        return 3;
    }
}
