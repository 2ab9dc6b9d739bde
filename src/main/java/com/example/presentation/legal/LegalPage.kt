package com.example.presentation.legal

/** The documents reachable from the profile: privacy policy, terms of service and about. */
enum class LegalPage { PRIVACY, TERMS, ABOUT }
