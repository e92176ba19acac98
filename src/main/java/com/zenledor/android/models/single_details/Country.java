package com.zenledor.android.models.single_details;

public class Country {
}
