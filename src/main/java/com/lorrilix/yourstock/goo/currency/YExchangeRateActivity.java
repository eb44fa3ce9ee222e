package com.lorrilix.yourstock.goo.currency;

import com.lorrilix.yourstock.currency.ExchangeRateActivity;

/**
 * The list view's exchange-rate screen: the same screen as ExchangeRateActivity.
 */
public class YExchangeRateActivity extends ExchangeRateActivity {
}
