package com.dalrinex.config;

/**
 * The backend environment a session talks to.
 */
public enum SDKEnv {
    BETA,
    PRODUCTION
}
