package jetbrains.jetpass.userManagement.persistence.dnq

import java.util.Base64
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink1

/**
 * The required link of a service's child to its service. Setting it also moves the child into the
 * new service's [children], out of the previous service's.
 */
fun <R : XdEntity> R.xdServiceLink(children: (XdService) -> XdMutableQuery<R>): ReadWriteProperty<R, XdService> {
    val link = xdLink1(XdService, "service")
    return object : ReadWriteProperty<R, XdService> {
        override fun getValue(thisRef: R, property: KProperty<*>) = link.getValue(thisRef, property)

        override fun setValue(thisRef: R, property: KProperty<*>, value: XdService) {
            thisRef.entity.getLink("service")?.let { children(XdService.wrap(it)).remove(thisRef) }
            link.setValue(thisRef, property, value)
            children(value).add(thisRef)
        }
    }
}

/**
 * Bytes kept base64 encoded in the blob [dbName]; empty when there is none.
 */
fun <R : XdEntity> R.xdBase64BlobProp(dbName: String): ReadWriteProperty<R, ByteArray> = object : ReadWriteProperty<R, ByteArray> {
    override fun getValue(thisRef: R, property: KProperty<*>): ByteArray =
            thisRef.entity.getBlobString(dbName)?.let { Base64.getDecoder().decode(it) } ?: ByteArray(0)

    override fun setValue(thisRef: R, property: KProperty<*>, value: ByteArray) =
            thisRef.entity.setBlobString(dbName, Base64.getEncoder().encodeToString(value))
}
