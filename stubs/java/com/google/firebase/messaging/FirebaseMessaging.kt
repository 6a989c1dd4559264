// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging).
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    val topics: MutableSet<String> = LinkedHashSet()

    /**
     * Only records the topic, unlike the real asynchronous subscription.
     */
    fun subscribeToTopic(topic: String) {
        topics.add(topic)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
