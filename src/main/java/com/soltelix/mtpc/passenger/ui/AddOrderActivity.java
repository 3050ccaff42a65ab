package com.soltelix.mtpc.passenger.ui;

/**
 * Placeholder screen; its behaviour comes with the issue that names it.
 */
public class AddOrderActivity extends BaseActivity {
}
