package com.m800.msme.api;

/**
 * Where the call engine writes its logs.
 */
public enum M800LogsDestination {
    LOGS_DISABLE,
    LOGS_STDOUT,
    LOGS_STDOUT_AND_FILE
}
