package org.lantenia.bluntmp3;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
