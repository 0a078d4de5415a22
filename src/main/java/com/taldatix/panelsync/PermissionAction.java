package com.taldatix.panelsync;

/**
 * Action for a permission. Its key is the permission's key, so Permission.of can map it back.
 */
public final class PermissionAction implements Action {
    private final Permission permission;

    public PermissionAction(Permission permission) {
        this.permission = permission;
    }

    public static PermissionAction of(Permission permission) {
        return new PermissionAction(permission);
    }

    public Permission getPermission() {
        return permission;
    }

    @Override
    public String key() {
        return permission.key();
    }

    @Override
    public String toString() {
        return "PermissionAction{" +
                "permission=" + permission +
                '}';
    }
}
