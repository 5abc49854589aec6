package ge.devtool.app.model

import java.util.UUID
import kotlinx.serialization.Serializable

/** An app under test: its name and its Android package and iOS bundle ids. */
@Serializable
data class AppProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val androidPackageId: String = "",
    val iosAppId: String = "",
) {
    val hasAndroid: Boolean get() = androidPackageId.isNotBlank()
    val hasIos: Boolean get() = iosAppId.isNotBlank()
}
