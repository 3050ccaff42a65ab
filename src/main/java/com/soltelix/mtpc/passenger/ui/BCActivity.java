package com.soltelix.mtpc.passenger.ui;

/**
 * Charter form: the shared-ride form with order type 2.
 */
public class BCActivity extends PCOptionActivity {
    @Override
    protected int getOrderType() {
        return 2;
    }
}
