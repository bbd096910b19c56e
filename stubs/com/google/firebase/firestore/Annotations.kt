// Stand-in for Cloud Firestore (not served): the model annotations, kept at run time and placed on the
// backing field (no VALUE_PARAMETER/PROPERTY target), so the in-memory replacement's mapper can read them.
package com.google.firebase.firestore

/** The annotated String field receives the document's id when a snapshot is mapped; it is not stored. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class DocumentId

/** A null value of the annotated field is written as the write's time. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class ServerTimestamp

/** Stored keys without a matching field are skipped (the mapper skips them for every class). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class IgnoreExtraProperties

/** The stored key of the annotated field. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class PropertyName(val value: String)
