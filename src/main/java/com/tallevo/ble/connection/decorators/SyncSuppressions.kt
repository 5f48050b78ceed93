/*
 * Holds an immutable list of active sync suppressions together with the union of their subjects,
 * where a null entry means a suppression that covers every subject. Plus and minus return new
 * instances. Minus falls back to NONE once no suppressions remain. Contains reports whether a
 * subject is suppressed, either by name or by a null entry.
 */
package com.tallevo.ble.connection.decorators

import androidx.collection.ArraySet

import com.tallevo.ble.connection.decorators.models.SyncSubject

open class SyncSuppressions private constructor(
    private val suppressions: List<SyncSuppression>,
    private val subjects: Set<SyncSubject?>
) {
    
    operator fun plus(suppression: SyncSuppression) : SyncSuppressions {
        val suppressionSubject = suppression.subjects
        return SyncSuppressions(
            suppressions = suppressions + suppression,
            subjects = (suppressionSubject?.let {
                subjects + it
            } ?: subjects + null)
        )
    }
    
    operator fun minus(suppression: SyncSuppression) : SyncSuppressions {
        val suppressions = suppressions.minus(suppression)
        if(suppressions.isEmpty()) {
            return NONE
        } else {
            // The union is rebuilt from the remaining suppressions rather than subtracted, since
            // another suppression may still cover the same subject.
            val subjects = ArraySet<SyncSubject?>()
            suppressions.forEach {
                val suppressionSubjects = it.subjects ?: setOf(null)
                subjects.addAll(suppressionSubjects)
            }
            return SyncSuppressions(
                suppressions = suppressions,
                subjects = subjects
            )
        }
    }
    
    fun contains(subject: SyncSubject) : Boolean {
        return subjects.contains(subject) || subjects.contains(null)
    }
    
    override fun toString(): String {
        return "SyncSuppressions(count=${suppressions.size}, subjects=$subjects, tags=${suppressions.joinToString { it.tag } })"
    }
    
    object NONE : SyncSuppressions(suppressions = emptyList(), subjects = emptySet()) {
        override fun toString(): String {
            return "NONE"
        }
    }
    
}
