/*
 * Turns a Windows shortcut (.lnk) inside a Wine-style prefix into a PNG icon file. extract parses
 * the shortcut for an icon location or local target path and maps it under the prefix's drive_c
 * through resolve. It takes the icon bytes either from an .ico file or, through peIcon, rebuilt as
 * .ico data from an executable's resources, and bitmap picks and decodes one image. A ".source"
 * sidecar next to the output stores a stamp, so an unchanged shortcut returns the existing PNG
 * without decoding again. Any failure along the way makes extract return null.
 */
package io.nortevo.arlinux

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object WindowsAppIcon {
    private fun u16(bytes: ByteArray, at: Int): Int =
        ByteBuffer.wrap(bytes, at, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF

    private fun i32(bytes: ByteArray, at: Int): Int =
        ByteBuffer.wrap(bytes, at, 4).order(ByteOrder.LITTLE_ENDIAN).int

    // Reads a zero-terminated string, single-byte or UTF-16LE
    private fun string(bytes: ByteArray, at: Int, unicode: Boolean): String {
        val step = if (unicode) 2 else 1
        var end = at
        // The loop stops at a zero character or at the end of the array; in UTF-16 mode both bytes
        // of a pair must be zero.
        while (end + step <= bytes.size && (bytes[end] != 0.toByte() || unicode && bytes[end + 1] != 0.toByte())) end += step
        return String(bytes, at, end - at, if (unicode) Charsets.UTF_16LE else Charsets.ISO_8859_1)
    }

    fun extract(prefix: File, shortcut: File, output: File): File? {
        try {
            // Shortcuts larger than 1 MiB, or shorter than the 76-byte header, throw and end in
            // null.
            require(shortcut.length() in 76..1024 * 1024)
            val bytes = shortcut.readBytes()
            require(i32(bytes, 0) == 76)
            // flags sit at header offset 20 and the icon index at offset 56; the string sections
            // start right after the 76-byte header.
            val flags = i32(bytes, 20); var at = 76; val numericId = i32(bytes, 56)
            // Skip the link target ID list
            if (flags and 0x00000001 != 0) at += 2 + u16(bytes, 76)
            var absolute = ""
            // Link info holds the local base path
            if (flags and 0x00000002 != 0) {
                val size = i32(bytes, at); require(size in 28..(bytes.size - at))
                // The Unicode path offset at +28 is only read when the link-info header size is at
                // least 36.
                val unicode = i32(bytes, at + 4) >= 36 && i32(bytes, at + 28) != 0
                val offset = i32(bytes, at + (if (unicode) 28 else 16))
                // The path is read from a copy of just this block, so an unterminated string
                // cannot run past it.
                if (offset in 1..<size) absolute = string(bytes.copyOfRange(at, at + size), offset, unicode); at += size
            }
            val unicode = flags and 0x00000080 != 0
            // String data entries; only the icon location (0x40) is kept
            val relative = listOf(0x00000004, 0x00000008, 0x00000010, 0x00000020, 0x00000040).firstNotNullOfOrNull { bit ->
                if (flags and bit == 0) return@firstNotNullOfOrNull null
                // The stored length counts characters, so it doubles in Unicode mode; for example
                // 12 characters take 24 bytes.
                val length = u16(bytes, at) * if (unicode) 2 else 1; at += 2; require(length <= bytes.size - at)
                val value = String(bytes, at, length, if (unicode) Charsets.UTF_16LE else Charsets.ISO_8859_1)
                // Entries are consumed in bit order and each advances at; the icon location is the
                // last bit checked, so every earlier present entry has been skipped by the time it
                // is reached.
                at += length; value.takeIf { bit == 0x00000040 }
            } ?: ""
            // The icon location wins; the target path from link info is the fallback, so an
            // executable's own icon is used when no icon location is set.
            val icon = resolve(prefix, relative) ?: resolve(prefix, absolute) ?: return null
            // A change to the shortcut's time, the icon's path, size or time, or the icon index
            // yields a different stamp and forces a rebuild.
            val freshness = "${shortcut.lastModified()}:${icon.path}:${icon.length()}:${icon.lastModified()}:${numericId}"
            val source = File("${output.path}.source")
            if (output.isFile && source.isFile) {
                val previous = try {
                    source.readText()
                } catch (e: Exception) {
                    return null
                }
                if (previous == freshness) return output
            }
            // Only an .ico extension is read directly; every other file is parsed as a PE
            // executable.
            val raw = if (icon.extension.equals("ico", true)) run {
                require(icon.length() in 6..4 * 1024 * 1024)
                icon.readBytes().also { require(u16(it, 0) == 0 && u16(it, 2) == 1) }
            } else peIcon(icon, numericId)
            output.parentFile!!.mkdirs()
            // The temporary file is created in the output directory so the atomic move stays on
            // one filesystem.
            val partial = File.createTempFile(".windows-icon-", ".tmp", output.parentFile)
            try {
                val image = bitmap(raw)
                try {
                    partial.outputStream().use { require(image.compress(Bitmap.CompressFormat.PNG, 100, it)) }
                } finally {
                    image.recycle()
                }
                Files.move(partial.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                // The stamp is written only after the PNG is in place; if writing it fails, the
                // next call finds a mismatch and rebuilds.
                source.writeText(freshness)
            } finally {
                // After a successful move this deletes nothing; on failure it removes the partial
                // PNG.
                partial.delete()
            }
            return output
        } catch (e: Exception) {
            return null
        }
    }

    // Maps a Windows path onto the prefix's drive_c, matching names case-insensitively
    private fun resolve(prefix: File, path: String): File? {
        // Example: "%SystemRoot%\System32\shell32.dll" becomes "C:/windows/System32/shell32.dll".
        val value = path.trim().replace("%SystemRoot%", "C:\\windows", true)
            .replace("%windir%", "C:\\windows", true).replace('\\', '/')
        // Shorter than a drive prefix ("" for a shortcut without an icon location) is no drive path.
        if (value.length < 3 || !value.startsWith("", true)) return null
        val root = File(prefix, "drive_c").canonicalFile
        // The first three characters are dropped, then each component is looked up under the
        // previous directory: an exact name first, else a case-insensitive match in its listing; a
        // missing component makes the result null.
        return value.substring(3).split('/').filter(String::isNotEmpty).fold(root as File?) { parent, name ->
            parent?.let { File(it, name).takeIf(File::exists) ?: it.listFiles()?.firstOrNull { child -> child.name.equals(name, true) } }
        }?.canonicalFile?.takeIf { it.isFile && it.path.startsWith(root.path + "/") }
    }

    // Decodes the largest usable image of an .ico file, either PNG or 24/32-bit DIB
    private fun bitmap(icon: ByteArray): Bitmap {
        require(u16(icon, 0) == 0 && u16(icon, 2) == 1)
        val count = u16(icon, 4); require(count in 1..256 && icon.size >= 6 + count * 16)
        // Entries are tried largest first by the key side*256 + bit count, where width 0 means
        // 256; for example 48 px at 32 bits gives 12320 and 256 px at 8 bits gives 65544.
        for (entry in (0..<count).map { 6 + it * 16 }.sortedByDescending { (icon[it].toInt() and 0xff).let { side -> (if (side == 0) 256 else side) * 256 + u16(icon, it + 6) } }) {
            val size = i32(icon, entry + 8); val offset = i32(icon, entry + 12)
            // The sum is computed as a Long so a large offset cannot wrap and pass the check.
            if (offset < 0 || size <= 0 || offset.toLong() + size > icon.size) continue
            val image = icon.copyOfRange(offset, offset + size)
            if (image.size >= 24 && image[0] == 0x89.toByte() && image[1] == 'P'.code.toByte()) {
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(image, 0, image.size, options)
                // Bounds are decoded first so images over 256 px are skipped before any full
                // decode.
                if (options.outWidth !in 1..256 || options.outHeight !in 1..256) continue
                // A PNG that fails to decode falls through to the next entry.
                return BitmapFactory.decodeByteArray(image, 0, image.size) ?: continue
            } else if (image.size >= 40 && i32(image, 0) == 40 && i32(image, 16) == 0) run {
                // The stored height covers both the colour rows and the AND mask, so the image is
                // half of it.
                val width = i32(image, 4); val height = i32(image, 8) / 2; val bits = u16(image, 14)
                if (width !in 1..256 || height !in 1..256 || bits !in listOf(24, 32)) return@run
                // Rows pad to 4 bytes: width 48 at 24 bits gives 144 bytes per row and 8 bytes per
                // mask row.
                val stride = ((width * bits + 31) / 32) * 4; val maskStride = ((width + 31) / 32) * 4
                if (image.size < 40 + stride * height) return@run
                val pixels = IntArray(width * height); var transparent = false
                for (y in 0 until height) for (x in 0 until width) {
                    // DIB rows are stored bottom-up, so output row y reads stored row height-y-1.
                    val at = 40 + (height - y - 1) * stride + x * (bits / 8)
                    val alpha = if (bits == 32) image[at + 3].toInt() and 0xff else 0
                    transparent = transparent || alpha != 0
                    // Stored bytes are blue, green, red, which become an ARGB int.
                    pixels[y * width + x] = alpha shl 24 or ((image[at + 2].toInt() and 0xff) shl 16) or ((image[at + 1].toInt() and 0xff) shl 8) or (image[at].toInt() and 0xff)
                }
                // Without an alpha channel the AND mask decides which pixels are opaque
                if (!transparent) for (y in 0 until height) for (x in 0 until width) {
                    val bit = 40 + stride * height + (height - y - 1) * maskStride + x / 8
                    // A clear mask bit or a mask cut short makes the pixel fully opaque.
                    if (bit >= image.size || image[bit].toInt() and (0x80 shr (x % 8)) == 0) pixels[y * width + x] = pixels[y * width + x] or 0xff000000.toInt()
                }
                return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
            }
        }
        // Thrown when no entry decodes; extract turns it into null.
        error("No supported icon image")
    }

    // Rebuilds an .ico file from the icon group resource of a PE executable
    private fun peIcon(file: File, numericId: Int): ByteArray {
        // budget caps the total bytes read from one executable at 8 MiB, across every call to
        // read.
        var budget = 8 * 1024 * 1024; RandomAccessFile(file, "r").use { raf ->
            // Bounded read; the total read per file is capped by budget
            fun read(at: Int, size: Int): ByteArray {
                require(at >= 0 && size in 0..4 * 1024 * 1024 && at.toLong() + size <= raf.length())
                require(size <= budget); budget -= size
                raf.seek(at.toLong()); return ByteArray(size).also(raf::readFully)
            }
            // Maps a virtual address to a file offset through the section table
            fun fileOffset(sections: ByteArray, rva: Int): Int {
                for (section in 0..<sections.size step 40) {
                    val start = i32(sections, section + 12)
                    // Section headers are 40 bytes: virtual address at 12, virtual size at 16, raw
                    // data pointer at 20.
                    if (rva >= start && rva < start.toLong() + i32(sections, section + 16)) return Math.addExact(i32(sections, section + 20), rva - start)
                }
                error("Resource outside PE sections")
            }
            fun children(base: Int, directory: Int): List<Pair<Int, Int>> {
                require(directory >= 0); val header = read(Math.addExact(base, directory), 16)
                // Named and ID entry counts are added, and each entry is 8 bytes of id and offset.
                val size = u16(header, 12) + u16(header, 14)
                require(size <= 4096); val table = read(Math.addExact(base + directory, 16), size * 8)
                return (0..<size).map { i32(table, it * 8) to i32(table, it * 8 + 4) }
            }
            // Subdirectory entries have the high bit set
            fun directory(entry: Int): Int {
                require(entry < 0); return entry and Int.MAX_VALUE
            }
            // Walks the three directory levels (type, name, language) and takes the first
            // language.
            fun resource(base: Int, sections: ByteArray, kind: Int, id: Int?, index: Int = 0) = run {
                // A missing type or id throws from first and ends in null.
                val types = children(base, 0).first { it.first == kind }.second
                val names = children(base, directory(types))
                val entry = if (id != null) names.first { it.first == id } else names[index]
                val leafOffset = children(base, directory(entry.second)).first().second
                require(leafOffset >= 0); val leaf = read(Math.addExact(base, leafOffset), 16)
                // The leaf's first field is an RVA, so it goes through the section table before
                // reading.
                entry.first to read(fileOffset(sections, i32(leaf, 0)), i32(leaf, 4))
            }
            require(read(0, 2).contentEquals(byteArrayOf('M'.code.toByte(), 'Z'.code.toByte())))
            // The word at offset 60 points at the PE signature, read together with the 20-byte
            // COFF header.
            val header = i32(read(60, 4), 0); val coff = read(header, 24)
            // 0x4550 is the PE signature read as a little-endian int.
            require(i32(coff, 0) == 0x4550); val optionalOffset = header + 24
            val optional = read(optionalOffset, u16(coff, 20))
            // Data directory 2 holds the resource table
            val resourceDirectory = 16 + when (u16(optional, 0)) { 0x010b -> 96; 0x020b -> 112; else -> error("Unknown PE") }
            val resourceAddress = i32(optional, resourceDirectory)
            require(resourceAddress > 0)
            // The section table follows the optional header, and its count sits at COFF offset 6.
            val sections = read(optionalOffset + optional.size, u16(coff, 6) * 40)
            val base = fileOffset(sections, resourceAddress)
            // A negative icon index names a resource id, otherwise it is a position
            val icon = resource(base, sections, 14, if (numericId < 0) -numericId else null, if (numericId >= 0) numericId else 0).second
            require(u16(icon, 0) == 0 && u16(icon, 2) == 1)
            val count = u16(icon, 4); require(count in 1..256 && icon.size >= 6 + count * 14)
            // Each 14-byte group entry ends with the id of its image resource of type 3.
            val images = (0..<count).map { resource(base, sections, 3, u16(icon, 6 + it * 14 + 12)).second }
            // Image data starts after the 16-byte .ico entries; with two images the first begins
            // at 38.
            var offset = 6 + count * 16
            val total = offset + images.sumOf { it.size }
            require(total <= 4 * 1024 * 1024)
            val output = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN)
            output.putShort(0).putShort(1).putShort(count.toShort())
            // The first 8 bytes of each group entry carry over, then size and file offset replace
            // the resource id.
            repeat(count) { output.put(icon, 6 + it * 14, 8).putInt(images[it].size).putInt(offset); offset += images[it].size }
            images.forEach { output.put(it) }
            return output.array()
        }
    }
}
