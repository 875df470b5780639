/*
 * Checks ACLMappingUtil's conversions in both directions between Windows ACE types, ACE flag bytes
 * and access masks and the java.nio.file ACL entry types, including which bits are dropped.
 */
package com.renrilin.os.win.metadata;

import static com.renrilin.os.win.metadata.ACLMappingUtil.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ACLMappingUtilTest {

    @Test
    void mapsAceTypesFlagsAndMasksBothWays() {
        assertEquals(AclEntryType.ALLOW, windowsAceTypeToJavaAclEntryType((byte) 0));
        assertEquals(AclEntryType.DENY, windowsAceTypeToJavaAclEntryType((byte) 1));
        // Only types 0 and 1 map; any other byte throws.
        assertThrows(IllegalArgumentException.class, () -> windowsAceTypeToJavaAclEntryType((byte) 2));

        // 0xF0 holds no inheritance bit and is dropped.
        Set<AclEntryFlag> flags = windowsAceFlagsToJavaAclEntryFlag((byte) 0xF5);
        // The low bits 0x01 and 0x04 of 0xF5 give these two flags, which convert back to exactly
        // 0x05.
        assertEquals(EnumSet.of(AclEntryFlag.FILE_INHERIT, AclEntryFlag.NO_PROPAGATE_INHERIT), flags);
        assertEquals((byte) 0x05, javaAclEntryFlagsToWindowsAceFlags(flags));
        // All four flags together give 0x0F.
        assertEquals((byte) 0x0F, javaAclEntryFlagsToWindowsAceFlags(EnumSet.allOf(AclEntryFlag.class)));

        // Read and execute: 0x001200A9.
        Set<AclEntryPermission> readExecute = windowsAclMaskToJavaAclEntryPermissions(0x001200A9);
        assertEquals(EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.READ_NAMED_ATTRS,
            AclEntryPermission.EXECUTE, AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.READ_ACL,
            AclEntryPermission.SYNCHRONIZE), readExecute);
        // Every bit of 0x001200A9 is mapped, so the round trip is exact.
        assertEquals(0x001200A9, javaAclEntryPermissionsToWindowsAclMask(readExecute));

        // Every mapped bit survives the round trip; 0x0000FE00 and 0xFFE00000 are unmapped.
        Set<AclEntryPermission> all = windowsAclMaskToJavaAclEntryPermissions(0xFFFFFFFF);
        assertEquals(EnumSet.allOf(AclEntryPermission.class), all);
        // 0x001F01FF together with the unmapped 0xFFE0FE00 makes up 0xFFFFFFFF.
        assertEquals(0x001F01FF, javaAclEntryPermissionsToWindowsAclMask(all));
        // A mask of only unmapped bits yields an empty set, which converts to 0.
        assertEquals(0, javaAclEntryPermissionsToWindowsAclMask(windowsAclMaskToJavaAclEntryPermissions(0xFFE0FE00)));
    }
}
