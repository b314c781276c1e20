package com.galtevia.sdk;

public final class BuildConfig {
}
