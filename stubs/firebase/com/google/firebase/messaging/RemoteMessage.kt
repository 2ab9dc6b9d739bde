// Stand-in for com.google.firebase:firebase-messaging (not served here): a received message with
// only its data payload, the one member the app reads.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
