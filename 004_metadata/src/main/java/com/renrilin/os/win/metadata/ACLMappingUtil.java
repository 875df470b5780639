/*
 * Converts between the Windows access-control encoding (an ACE type byte, an ACE flag byte and a
 * 32-bit access mask) and the java.nio.file.attribute ACL types. The mask and flag conversions run
 * in both directions, each as a series of independent bit tests or bit ORs against the private
 * constants. A round trip through them keeps exactly the bits those constants name and drops all
 * others. The type conversion runs only from Windows to Java and rejects any byte but the two
 * known values. A nested name-only UserPrincipal is provided for building entries, and all methods
 * are static with no shared state.
 */
package com.renrilin.os.win.metadata;

import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.Set;

public class ACLMappingUtil {
    /**
     * File-specific access bits in the low half of the mask; each has exactly one
     * AclEntryPermission counterpart, used by both mask methods.
     */
    private static final int FILE_READ_DATA = 0x00000001;
    private static final int FILE_WRITE_DATA = 0x00000002;
    private static final int FILE_APPEND_DATA = 0x00000004;
    private static final int FILE_READ_EA = 0x00000008;
    private static final int FILE_WRITE_EA = 0x00000010;
    private static final int FILE_EXECUTE = 0x00000020;
    private static final int FILE_DELETE_CHILD = 0x00000040;
    private static final int FILE_READ_ATTRIBUTES = 0x00000080;
    private static final int FILE_WRITE_ATTRIBUTES = 0x00000100;

    /**
     * Standard rights in the upper half; any mask bit not named by these constants (for example
     * 0x00000200) has no mapping and is silently dropped.
     */
    private static final int DELETE = 0x00010000;
    private static final int READ_CONTROL = 0x00020000;
    private static final int WRITE_DAC = 0x00040000;
    private static final int WRITE_OWNER = 0x00080000;
    private static final int SYNCHRONIZE = 0x00100000;

    /**
     * Only these two ACE type values are recognised; any other type byte makes the type conversion
     * throw.
     */
    private static final byte ACCESS_ALLOWED_ACE_TYPE = 0x0;
    private static final byte ACCESS_DENIED_ACE_TYPE = 0x1;

    /**
     * Inheritance bits of the ACE flag byte; bits above 0x08 are ignored when reading and never
     * produced when writing.
     */
    private static final byte OBJECT_INHERIT_ACE = 0x01;
    private static final byte CONTAINER_INHERIT_ACE = 0x02;
    private static final byte NO_PROPAGATE_INHERIT_ACE = 0x04;
    private static final byte INHERIT_ONLY_ACE = 0x08;

    /**
     * Maps Windows ACE Type to Java ACL Entry Type
     *
     * @param windowsAceType Windows ACE Type
     * @return Java ACL Entry Type
     */
    public static AclEntryType windowsAceTypeToJavaAclEntryType(byte windowsAceType) {
        AclEntryType aclEntryType;
        // A byte such as 0x2 matches neither branch and raises IllegalArgumentException instead of
        // defaulting to ALLOW or DENY.
        if (windowsAceType == ACCESS_ALLOWED_ACE_TYPE) {
            aclEntryType = AclEntryType.ALLOW;
        } else if (windowsAceType == ACCESS_DENIED_ACE_TYPE) {
            aclEntryType = AclEntryType.DENY;
        } else {
            throw new IllegalArgumentException("Unexpected windowsAceType=" + windowsAceType);
        }

        return aclEntryType;
    }

    /**
     * Maps Windows ACE flags to Java ACL Entry Flags
     *
     * @param windowsAceFlag Windows ACE Flags
     * @return Java ACL Entry Flags
     */
    public static Set<AclEntryFlag> windowsAceFlagsToJavaAclEntryFlag(byte windowsAceFlag) {
        // EnumSet yields a mutable set that iterates in enum order; a zero byte returns an empty
        // set, and 0x03 yields FILE_INHERIT and DIRECTORY_INHERIT.
        Set<AclEntryFlag> aclEntryFlags = EnumSet.noneOf(AclEntryFlag.class);

        if ((windowsAceFlag & OBJECT_INHERIT_ACE) != 0) {
            aclEntryFlags.add(AclEntryFlag.FILE_INHERIT);
        }

        if ((windowsAceFlag & CONTAINER_INHERIT_ACE) != 0) {
            aclEntryFlags.add(AclEntryFlag.DIRECTORY_INHERIT);
        }

        if ((windowsAceFlag & NO_PROPAGATE_INHERIT_ACE) != 0) {
            aclEntryFlags.add(AclEntryFlag.NO_PROPAGATE_INHERIT);
        }

        if ((windowsAceFlag & INHERIT_ONLY_ACE) != 0) {
            aclEntryFlags.add(AclEntryFlag.INHERIT_ONLY);
        }

        return aclEntryFlags;
    }

    /**
     * Maps Windows ACL Mask to Java ACL Entry Permissions
     *
     * @param windowsAcl Windows ACL Mask
     * @return Java ACL Entry Permissions
     */
    public static Set<AclEntryPermission> windowsAclMaskToJavaAclEntryPermissions(int windowsAcl) {
        // Each bit is tested on its own, so any combination maps independently; for example
        // 0x00120089 has bits 0x1, 0x8, 0x80, 0x20000 and 0x100000 set and yields READ_DATA,
        // READ_NAMED_ATTRS, READ_ATTRIBUTES, READ_ACL and SYNCHRONIZE, while unmapped bits,
        // including the sign bit of a negative mask, are ignored.
        Set<AclEntryPermission> aclEntryPermissions = EnumSet.noneOf(AclEntryPermission.class);

        if ((windowsAcl & FILE_READ_DATA) != 0) {
            aclEntryPermissions.add(AclEntryPermission.READ_DATA);
        }

        if ((windowsAcl & FILE_WRITE_DATA) != 0) {
            aclEntryPermissions.add(AclEntryPermission.WRITE_DATA);
        }

        if ((windowsAcl & FILE_APPEND_DATA) != 0) {
            aclEntryPermissions.add(AclEntryPermission.APPEND_DATA);
        }

        if ((windowsAcl & FILE_READ_EA) != 0) {
            aclEntryPermissions.add(AclEntryPermission.READ_NAMED_ATTRS);
        }

        if ((windowsAcl & FILE_WRITE_EA) != 0) {
            aclEntryPermissions.add(AclEntryPermission.WRITE_NAMED_ATTRS);
        }

        if ((windowsAcl & FILE_EXECUTE) != 0) {
            aclEntryPermissions.add(AclEntryPermission.EXECUTE);
        }

        if ((windowsAcl & FILE_DELETE_CHILD) != 0) {
            aclEntryPermissions.add(AclEntryPermission.DELETE_CHILD);
        }

        if ((windowsAcl & FILE_READ_ATTRIBUTES) != 0) {
            aclEntryPermissions.add(AclEntryPermission.READ_ATTRIBUTES);
        }

        if ((windowsAcl & FILE_WRITE_ATTRIBUTES) != 0) {
            aclEntryPermissions.add(AclEntryPermission.WRITE_ATTRIBUTES);
        }

        if ((windowsAcl & DELETE) != 0) {
            aclEntryPermissions.add(AclEntryPermission.DELETE);
        }

        if ((windowsAcl & READ_CONTROL) != 0) {
            aclEntryPermissions.add(AclEntryPermission.READ_ACL);
        }

        if ((windowsAcl & WRITE_DAC) != 0) {
            aclEntryPermissions.add(AclEntryPermission.WRITE_ACL);
        }

        if ((windowsAcl & WRITE_OWNER) != 0) {
            aclEntryPermissions.add(AclEntryPermission.WRITE_OWNER);
        }

        if ((windowsAcl & SYNCHRONIZE) != 0) {
            aclEntryPermissions.add(AclEntryPermission.SYNCHRONIZE);
        }

        return aclEntryPermissions;
    }

    /**
     * Simple WindowsPrincipal user representation
     */
    public static class WindowsPrincipal implements UserPrincipal{
        /**
         * Stored exactly as passed, null included; equals and hashCode are not overridden, so two
         * principals with the same name are still different objects.
         */
        private final String name;

        public WindowsPrincipal(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public String toString() {
            return this.getName();
        }
    }

    /**
     * Maps the AclEntryPermissions to Windows ACL Mask
     *
     * @param permissions Java ACL Entry Permissions
     * @return Windows ACL Mask
     */
    public static int javaAclEntryPermissionsToWindowsAclMask(Set<AclEntryPermission> permissions) {

        // Starts from 0 so that an empty set maps to an empty mask; a null set fails with
        // NullPointerException at the loop.
        int mask = 0;

        // Each permission ORs in exactly one bit, so {READ_DATA, WRITE_DATA} gives 0x00000003, and
        // the order of iteration cannot change the result.
        for (AclEntryPermission perm : permissions) {
            if (perm.equals(AclEntryPermission.READ_DATA)) {
                mask |= FILE_READ_DATA;
            }
            if (perm.equals(AclEntryPermission.WRITE_DATA)) {
                mask |= FILE_WRITE_DATA;
            }
            if (perm.equals(AclEntryPermission.APPEND_DATA)) {
                mask |= FILE_APPEND_DATA;
            }
            if (perm.equals(AclEntryPermission.READ_NAMED_ATTRS)) {
                mask |= FILE_READ_EA;
            }
            if (perm.equals(AclEntryPermission.WRITE_NAMED_ATTRS)) {
                mask |= FILE_WRITE_EA;
            }
            if (perm.equals(AclEntryPermission.EXECUTE)) {
                mask |= FILE_EXECUTE;
            }
            if (perm.equals(AclEntryPermission.DELETE_CHILD)) {
                mask |= FILE_DELETE_CHILD;
            }
            if (perm.equals(AclEntryPermission.READ_ATTRIBUTES)) {
                mask |= FILE_READ_ATTRIBUTES;
            }
            if (perm.equals(AclEntryPermission.WRITE_ATTRIBUTES)) {
                mask |= FILE_WRITE_ATTRIBUTES;
            }
            if (perm.equals(AclEntryPermission.DELETE)) {
                mask |= DELETE;
            }
            if (perm.equals(AclEntryPermission.READ_ACL)) {
                mask |= READ_CONTROL;
            }
            if (perm.equals(AclEntryPermission.WRITE_ACL)) {
                mask |= WRITE_DAC;
            }
            if (perm.equals(AclEntryPermission.WRITE_OWNER)) {
                mask |= WRITE_OWNER;
            }
            if (perm.equals(AclEntryPermission.SYNCHRONIZE)) {
                mask |= SYNCHRONIZE;
            }

        }
        return mask;
    }

    /**
     * Maps the AclEntryFlag set to a single Windows ACE flag byte
     *
     * @param flags Java ACL Entry Flags
     * @return Windows Ace Flags
     */
    public static byte javaAclEntryFlagsToWindowsAceFlags(Set<AclEntryFlag> flags) {
        // The compound |= narrows to byte without a cast; every constant fits in the low four
        // bits, so the result lies between 0x00 and 0x0F.
        byte aceFlags = 0;

        // For example {FILE_INHERIT, INHERIT_ONLY} ORs 0x01 and 0x08 into 0x09; an empty set
        // returns 0.
        for (AclEntryFlag flag : flags) {
            if (flag.equals(AclEntryFlag.FILE_INHERIT)) {
                aceFlags |= OBJECT_INHERIT_ACE;
            }
            if (flag.equals(AclEntryFlag.DIRECTORY_INHERIT)) {
                aceFlags |= CONTAINER_INHERIT_ACE;
            }
            if (flag.equals(AclEntryFlag.NO_PROPAGATE_INHERIT)) {
                aceFlags |= NO_PROPAGATE_INHERIT_ACE;
            }
            if (flag.equals(AclEntryFlag.INHERIT_ONLY)) {
                aceFlags |= INHERIT_ONLY_ACE;
            }
        }
        return aceFlags;
    }
}
