package com.example.domain.model

/** Where an inbox notification stands for its user; stored as the lowercase name. */
enum class NotificationLifecycleState { DELIVERED, READ, OPENED }
