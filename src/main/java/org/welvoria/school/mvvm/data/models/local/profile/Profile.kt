/*
 * One row of the profile table: two user ids and the mobile number.
 */
package org.welvoria.school.mvvm.data.models.local.profile

data class Profile(val userId: Int, val appUserId: Int, val mobile: String)
