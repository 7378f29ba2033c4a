/*
 * Implements the method-less BeepManager; destory has nothing to release.
 */
package cn.zenvavan.pos.sdk.impl;

import cn.zenvavan.pos.sdk.BeepManager;

/**
 * BeepManager has no method yet, so there is nothing to ask a device service for.
 */
final class BeepManagerImp implements BeepManager {

	@Override
	public void destory() {
	}
}
