package com.elvavo.channel.packet.store;

import com.elvavo.channel.packet.store.dto.ServerApplying;

/**
 * A notification that carries a store item given to the user.
 */
public interface ServerApplyingProvider {

    ServerApplying getServerApplying();
}
