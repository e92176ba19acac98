package com.zenledor.android.network.model.config;

public class PaymentConfig {
}
