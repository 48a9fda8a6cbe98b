/*
 * Sends store requests to the server over the connection host's channel and routes the replies
 * back to StoreCallback listeners. These are checkout in three forms, claim, and applying lookup.
 * Each sender builds a request object, wraps it with the host's account in a StoreRequestPacket,
 * and passes it to sendIQ together with a ResponseHandler. The returned int is only the send
 * status: NOT_CONNECTED_SERVER when there is no channel, otherwise sendIQ's own code. The actual
 * outcome arrives later through the handler's onSuccess or onFailure.
 */
package com.elvavo.store;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.Channel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.PayloadIQ;
import com.elvavo.channel.packet.store.CheckoutRequest;
import com.elvavo.channel.packet.store.CheckoutResponse;
import com.elvavo.channel.packet.store.ClaimRequest;
import com.elvavo.channel.packet.store.ClaimResponse;
import com.elvavo.channel.packet.store.GetMyApplyingsRequest;
import com.elvavo.channel.packet.store.GetMyApplyingsResponse;
import com.elvavo.channel.packet.store.StoreRequestPacket;
import com.elvavo.channel.packet.store.StoreResponse;
import com.elvavo.channel.packet.store.enums.PaymentType;
import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.connect.ConnectionHost;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.type.ElvavoError;

import java.util.HashMap;
import java.util.Map;

class StorefrontConnection {

    /**
     * Provides the channel and the account; getChannel is read again on every send, so a lost
     * connection shows up per call.
     */
    private ConnectionHost connectionHost;

    /**
     * This overload passes a new empty attribute map, so its request never carries a null map.
     */
    protected int checkout(String identifier, PaymentType paymentType, StoreCallback<CheckoutResponse> callback) {
        return checkout(identifier, paymentType, callback, new HashMap<String, String>());
    }

    protected int checkout(String identifier, PaymentType paymentType, StoreCallback<CheckoutResponse> callback, Map<String, String> attribute) {
        CheckoutRequest request = new CheckoutRequest();

        ElvavoLog.debug("Create new checkoutRequest: itemId: " + identifier);

        request.setItem(identifier);
        request.setPaymentType(paymentType);
        request.setAttributes(attribute);

        int  result;

        Channel channel = connectionHost.getChannel();
        // No channel: nothing is sent and the callback is never invoked, so the caller must act on
        // the returned code.
        if (channel == null) {
            result = ElvavoError.NOT_CONNECTED_SERVER.code();
        }
        else {
            result = channel.sendIQ(new StoreRequestPacket(request, connectionHost.getAccount()),
                    new ResponseHandler<CheckoutResponse>(callback));
        }

        return result;
    }

    /**
     * Same as checkout but also sets the beneficiary name from targetAccountId; the same empty-map
     * default applies.
     */
    protected int checkoutWithBeneficiary(String identifier, String targetAccountId, PaymentType paymentType, StoreCallback<CheckoutResponse> callback) {
        return checkoutWithBeneficiary(identifier, targetAccountId, paymentType, callback, new HashMap<String, String>());
    }

    protected int checkoutWithBeneficiary(String identifier, String targetAccountId, PaymentType paymentType, StoreCallback<CheckoutResponse> callback, Map<String, String> attribute) {
        CheckoutRequest request = new CheckoutRequest();

        request.setItem(identifier);
        request.setBeneficiaryName(targetAccountId);
        request.setPaymentType(paymentType);
        request.setAttributes(attribute);

        int  result;

        Channel channel = connectionHost.getChannel();
        if (channel == null) {
            result = ElvavoError.NOT_CONNECTED_SERVER.code();
        }
        else {
            result = channel.sendIQ(new StoreRequestPacket(request, connectionHost.getAccount()),
                    new ResponseHandler<CheckoutResponse>(callback));
        }

        return result;
    }

    protected int checkoutWithSocial(String identifier, SocialType gifterSocialType, String gifterSocialId, String gifterSocialName, String beneficiarySocialId, String beneficiarySocialName, PaymentType paymentType, StoreCallback<CheckoutResponse> callback) {
        return checkoutWithSocial(identifier, gifterSocialType, gifterSocialId, gifterSocialName, beneficiarySocialId, beneficiarySocialName, paymentType, callback, new HashMap<String, String>());
    }

    /**
     * Carries the gifter's social type, id and name plus the beneficiary's social id and name;
     * none of them is checked for null here.
     */
    protected int checkoutWithSocial(String identifier, SocialType gifterSocialType, String gifterSocialId, String gifterSocialName, String beneficiarySocialId, String beneficiarySocialName, PaymentType paymentType, StoreCallback<CheckoutResponse> callback, Map<String, String> attribute) {
        CheckoutRequest request = new CheckoutRequest();

        request.setItem(identifier);
        request.setSocialType(gifterSocialType);
        request.setSocialId(gifterSocialId);
        request.setSocialName(gifterSocialName);
        request.setBeneficiarySocialId(beneficiarySocialId);
        request.setBeneficiarySocialName(beneficiarySocialName);
        request.setPaymentType(paymentType);
        request.setAttributes(attribute);

        int  result;

        Channel channel = connectionHost.getChannel();
        if (channel == null) {
            result = ElvavoError.NOT_CONNECTED_SERVER.code();
        }
        else {
            result = channel.sendIQ(new StoreRequestPacket(request, connectionHost.getAccount()),
                    new ResponseHandler<CheckoutResponse>(callback));
        }

        return result;
    }

    /**
     * Unlike the other requests, claim has no overload that defaults the attributes, so the caller
     * must supply the map.
     */
    protected int claim(String transactionId, StoreCallback<ClaimResponse> callback, Map<String, String> attribute) {
        ClaimRequest request = new ClaimRequest();

        request.setAttributes(attribute);
        request.setTransactionId(transactionId);

        int  result;

        Channel channel = connectionHost.getChannel();
        if (channel == null) {
            result = ElvavoError.NOT_CONNECTED_SERVER.code();
        }
        else {
            result = channel.sendIQ(new StoreRequestPacket(request, connectionHost.getAccount()),
                    new ResponseHandler<ClaimResponse>(callback));
        }

        return result;
    }

    protected int getMyApplyings(StoreCallback<GetMyApplyingsResponse> callback) {
        // The request sets no fields of its own; only the packet's account goes with it.
        GetMyApplyingsRequest request = new GetMyApplyingsRequest();
        int  result;

        Channel channel = connectionHost.getChannel();
        if (channel == null) {
            result = ElvavoError.NOT_CONNECTED_SERVER.code();
        }
        else {
            result = channel.sendIQ(new StoreRequestPacket(request, connectionHost.getAccount()),
                    new ResponseHandler<GetMyApplyingsResponse>(callback));
        }

        return result;
    }

    public void setReconnect(boolean enabled) {
        connectionHost.setInBackground(enabled);
    }

    /**
     * Adapts the channel's IQ callback to a StoreCallback for one request, with T fixed by the
     * sender that created it.
     */
    private class ResponseHandler<T extends StoreResponse> implements ElvavoIQCallback {

        private final StoreCallback<T> listener;

        public ResponseHandler(StoreCallback<T> callback) {
            this.listener = callback;
        }

        @Override
        public void onResult(String identifier, ElvavoIQ response) {
            // With a null listener both results are dropped.
            if (listener == null)
                return;
            // A null reply or any IQ that is not a PayloadIQ counts as failure, so onFailure may
            // receive null.
            if ((response == null) || !(response instanceof PayloadIQ)) {
                listener.onFailure(response);
            } else {
                Object payload = ((PayloadIQ) response).getPayload();
                // Unchecked cast: the payload is assumed to be the T that matches the request
                // which created this handler.
                T storeResponse = (T) payload;

                listener.onSuccess(storeResponse);
            }
        }

        @Override
        public void onError(ElvavoIQ response) {
            if (listener != null)
                listener.onFailure(response);
        }
    }
}
