// Stand-in for a Firestore QuerySnapshot (not served here): the documents a query matched.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
