package com.zenledor.android.network.model;

public class PasswordReset {
}
