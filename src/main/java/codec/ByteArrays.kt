package codec

import com.lorrotor.homgar.service.UpperHexUnsignedFormatter

/** The bytes as upper-case hex, two digits a byte, with no separator: {0x01, 0xAB} gives "01AB". */
fun ByteArray.toHexString(): String = joinToString("", transform = UpperHexUnsignedFormatter)
