package request;

import protocol.MessageBuilder;

/**
 * Requests of the mobile-money server, in the framing of protocol.MessageBuilder. Each request
 * carries the user (769) and the hash (770) of the server's nonce (or session key), the user and
 * the PIN.
 */
public final class RequestBuilder {

    private RequestBuilder() {
    }

    /** Login: with an empty nonce the server answers with a nonce to log in with. */
    public static byte[] buildLoginRequest(String user, String pin, String nonce) {
        MessageBuilder builder = start(1154, user, pin, nonce);
        builder.addStringAttribute(1153, nonce);
        return builder.build();
    }

    public static byte[] buildCountryListRequest(String user) {
        MessageBuilder builder = new MessageBuilder(266);
        builder.init();
        builder.addStringAttribute(769, user);
        return builder.build();
    }

    /** The banks and their products of one country. */
    public static byte[] buildBankListRequest(int countryId, String user, String pin, String nonce) {
        MessageBuilder builder = start(1156, user, pin, nonce);
        builder.addIntAttribute(799, countryId);
        return builder.build();
    }

    /** Quote for sending amount to account at bank/product of the country. */
    public static byte[] buildAmountRequest(int countryId, String bank, String product, String account,
                                            String amount, String user, String pin, String nonce) {
        MessageBuilder builder = start(1158, user, pin, nonce);
        builder.addIntAttribute(799, countryId);
        builder.addStringAttribute(1100, bank);
        builder.addStringAttribute(611, product);
        builder.addStringAttribute(774, account);
        builder.addStringAttribute(773, amount);
        return builder.build();
    }

    /** The transfer itself, signed with the session key of the quote. */
    public static byte[] buildTransferRequest(int countryId, String bank, String product, String account,
                                              String name, String amount, String user, String pin, String sessionKey) {
        MessageBuilder builder = start(1160, user, pin, sessionKey);
        builder.addIntAttribute(799, countryId);
        builder.addStringAttribute(1100, bank);
        builder.addStringAttribute(611, product);
        builder.addStringAttribute(774, account);
        builder.addStringAttribute(1101, name);
        builder.addStringAttribute(773, amount);
        return builder.build();
    }

    /** Status of the given transaction ids. */
    public static byte[] buildCheckStatusRequest(String[] transactionIds, String user, String pin, String nonce) {
        MessageBuilder builder = start(270, user, pin, nonce);
        for (String id : transactionIds) {
            builder.addStringAttribute(1165, id);
        }
        return builder.build();
    }

    /** The wire form of a built request: the same bytes. */
    public static byte[] encode(byte[] pdu) {
        return pdu;
    }

    private static MessageBuilder start(int type, String user, String pin, String key) {
        MessageBuilder builder = new MessageBuilder(type);
        builder.init();
        builder.addStringAttribute(769, user);
        builder.addStringAttribute(770, com.elvalio.itelmobiledialer.topup.TopUpHelper.md5Hex(key + user + pin));
        return builder;
    }
}
