package com.brivetor.player.ui.phone;

public final class BooleanResultListener implements f.b_2 {
    public final int kind; public final i.j target;
    public BooleanResultListener(i.j target, int kind) { this.kind = kind; this.target = target; }
    /**
     * result is cast to Boolean. Kind 0 goes to the EPG screen and any other kind to the player.
     */
    @Override public final void e(Object result) {
        switch (kind) {
            case 0: PhoneEpgActivity.onNotifPermissionResult((PhoneEpgActivity) target, (Boolean) result); break;
            default: PhonePlayerActivity.onNotifPermissionResult((PhonePlayerActivity) target, (Boolean) result); break;
        }
    }
}
