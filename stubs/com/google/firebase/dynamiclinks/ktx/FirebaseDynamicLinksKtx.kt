// Stand-in for the Kotlin extension com.google.firebase.dynamiclinks.ktx.dynamicLinks
// (firebase-dynamic-links-ktx), written for this app (org.drasalix.myopia): the only member its
// callers use (`Firebase.dynamicLinks`). It hands on to the served FirebaseDynamicLinks.
// Not the library's source.
package com.google.firebase.dynamiclinks.ktx

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase

/** The FirebaseDynamicLinks of the default FirebaseApp. */
val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseDynamicLinks.getInstance()
