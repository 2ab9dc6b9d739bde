package com.example.core.notifications

/** The user's push decision on this device. UNKNOWN stays first: the store falls back to the first entry. */
enum class LocalPushConsent { UNKNOWN, GRANTED, DENIED }
