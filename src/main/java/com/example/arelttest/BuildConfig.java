package com.example.arelttest;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
