package ru.talriria.serialproxy;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
