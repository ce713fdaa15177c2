// Stand-in for Minecraft's NbtIo: reads gzip-compressed binary NBT files.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class NbtIo {
    private NbtIo() {
    }

    /**
     * The accounter is ignored, so no size or depth limit applies, unlike the game.
     */
    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        DataInputStream in = new DataInputStream(new GZIPInputStream(stream));
        if (in.readByte() != 10) throw new IOException("Root tag must be a compound");
        in.readUTF();
        return (CompoundTag) read(in, 10);
    }

    private static Tag read(DataInput in, int type) throws IOException {
        return switch (type) {
            case 1 -> new NumericTag(in.readByte());
            case 2 -> new NumericTag(in.readShort());
            case 3 -> new NumericTag(in.readInt());
            case 4 -> new NumericTag(in.readLong());
            case 5 -> new NumericTag(in.readFloat());
            case 6 -> new NumericTag(in.readDouble());
            case 8 -> new StringTag(in.readUTF());
            // Byte, int and long arrays become a ListTag of numbers, where the game has a separate
            // array tag type for each.
            case 7, 11, 12 -> {
                ListTag list = new ListTag();
                int n = in.readInt();
                for (int i = 0; i < n; i++) list.add(read(in, type == 7 ? 1 : type == 11 ? 3 : 4));
                yield list;
            }
            case 9 -> {
                int elementType = in.readByte();
                ListTag list = new ListTag();
                int n = in.readInt();
                for (int i = 0; i < n; i++) list.add(read(in, elementType));
                yield list;
            }
            case 10 -> {
                CompoundTag tag = new CompoundTag();
                for (int t = in.readByte(); t != 0; t = in.readByte()) {
                    String name = in.readUTF();
                    tag.put(name, read(in, t));
                }
                yield tag;
            }
            default -> throw new IOException("Unknown NBT tag type " + type);
        };
    }
}
