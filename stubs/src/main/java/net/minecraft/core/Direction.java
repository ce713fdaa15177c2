// Stand-in for Minecraft's Direction: the six block faces with their steps, axes and turns.
package net.minecraft.core;

import java.util.Locale;

public enum Direction {
    DOWN(0, -1, 0, -1, Axis.Y, AxisDirection.NEGATIVE),
    UP(1, -1, 1, 0, Axis.Y, AxisDirection.POSITIVE),
    NORTH(2, 2, 0, -1, Axis.Z, AxisDirection.NEGATIVE),
    SOUTH(3, 0, 0, 1, Axis.Z, AxisDirection.POSITIVE),
    WEST(4, 1, -1, 0, Axis.X, AxisDirection.NEGATIVE),
    EAST(5, 3, 1, 0, Axis.X, AxisDirection.POSITIVE);

    public static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, Direction> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of((buf, d) -> net.minecraft.network.FriendlyByteBuf.writeVarInt(buf, d.get3DDataValue()),
                    buf -> values()[net.minecraft.network.FriendlyByteBuf.readVarInt(buf)]);

    private final int data3d;
    private final int data2d;
    private final int stepXOrY;
    private final int stepZ;
    private final Axis axis;
    private final AxisDirection axisDirection;

    Direction(int data3d, int data2d, int stepXOrY, int stepZ, Axis axis, AxisDirection axisDirection) {
        this.data3d = data3d;
        this.data2d = data2d;
        this.stepXOrY = stepXOrY;
        this.stepZ = stepZ;
        this.axis = axis;
        this.axisDirection = axisDirection;
    }

    public int get3DDataValue() {
        return data3d;
    }

    public int get2DDataValue() {
        return data2d;
    }

    /**
     * Negative values wrap by floorMod in this stub, so -1 gives EAST. The game takes the absolute
     * value of value % 4, so -1 gives WEST there.
     */
    public static Direction from2DDataValue(int value) {
        return switch (Math.floorMod(value, 4)) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    /** The horizontal direction a yaw (degrees, 0 = south) looks along. */
    public static Direction fromYRot(double yRot) {
        return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3);
    }

    public float toYRot() {
        return (data2d & 3) * 90.0f;
    }

    public Axis getAxis() {
        return axis;
    }

    public AxisDirection getAxisDirection() {
        return axisDirection;
    }

    public int getStepX() {
        return axis == Axis.X ? stepXOrY : 0;
    }

    public int getStepY() {
        return axis == Axis.Y ? axisDirection.getStep() : 0;
    }

    public int getStepZ() {
        return axis == Axis.Z ? stepZ : 0;
    }

    public org.joml.Vector3fc getUnitVec3f() {
        return new org.joml.Vector3f(getStepX(), getStepY(), getStepZ());
    }

    public Vec3i getUnitVec3i() {
        return new Vec3i(getStepX(), getStepY(), getStepZ());
    }

    /** The direction whose unit vector is closest to the given one. */
    public static Direction getApproximateNearest(float x, float y, float z) {
        Direction best = NORTH;
        // Starting from negative infinity means a zero vector picks DOWN here, because every dot
        // product is 0 and DOWN comes first. The game starts from Float.MIN_VALUE, so for a zero
        // vector it keeps NORTH.
        float bestDot = Float.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            float dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public static Direction getApproximateNearest(double x, double y, double z) {
        return getApproximateNearest((float) x, (float) y, (float) z);
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** Turns a horizontal direction a quarter clockwise, seen from above. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return getClockWise().getOpposite();
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String getSerializedName() {
        return getName();
    }

    public static Direction byName(String name) {
        for (Direction d : values()) {
            if (d.getName().equals(name)) {
                return d;
            }
        }
        return null;
    }

    public enum Axis {
        X, Y, Z;

        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }

        public boolean isHorizontal() {
            return this != Y;
        }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) {
            this.step = step;
        }

        public int getStep() {
            return step;
        }
    }
}
