package com.zenledor.android.models;

public class SubtitleModel {
}
