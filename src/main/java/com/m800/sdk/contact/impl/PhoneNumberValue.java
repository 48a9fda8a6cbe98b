package com.m800.sdk.contact.impl;

/**
 * The parts of a parsed phone number, each under its own name as a key of the bundle
 * PhoneNumberHelper builds.
 */
enum PhoneNumberValue {
    NationCode,
    NationalNumber,
    RegionCode
}
