package com.motorola.ptt.frameworks.dispatch.internal.attachments;

/**
 * Base class for all content remote data.<br/>
 * Content remote data is used to download data from the server.
 */
public abstract class AbstractContentRemoteData extends AbstractContentData {
    private String mId;
    /**
     * Both server dates stay 0 until a setter is called. The shown code gives no unit for them.
     */
    private long mServerCurrentDate;
    private long mServerReceivingDate;

    /**
     * This stays 0 until setPayloadSize is called.
     */
    private long mPayloadSize;

    /**
     * This is a relative route shared by every remote data type. getDownloadRoute is not final, so
     * a subclass can return another route.
     */
    private static final String DOWNLOAD_ROUTE = "v2/contentDownload";

    public AbstractContentRemoteData() {
        super();
    }

    /**
     * Creates the remote data for an attachment.
     * 
     * @param originatorJid
     * @param crowdId
     * @param address
     * @param id
     */
    public AbstractContentRemoteData(String originatorJid, String crowdId, String address,
            String id) {
        // The superclass constructor must run first, so the address and crowd id are set through
        // setters only after it returns.
        this(originatorJid);
        setTargetAddress(address);
        mId = id;
        setCrowdId(crowdId);
    }

    public AbstractContentRemoteData(String originatorJid) {
        super(originatorJid);
    }

    /**
     * Gets the attachment id.
     * 
     * @return Id.
     */
    public String getId() {
        return mId;
    }

    /**
     * Sets the attachment id
     * 
     * @param id
     */
    public void setId(String id) {
        this.mId = id;
    }

    /**
     * Gets the server current date.
     * 
     * @return Server current date.
     */
    public long getServerCurrentDate() {
        return mServerCurrentDate;
    }

    /**
     * Sets the server current date.
     * 
     * @param date
     */
    public void setServerCurrentDate(long date) {
        mServerCurrentDate = date;
    }

    /**
     * Gets the server receiving date.
     * 
     * @return Server receiving date.
     */
    public long getServerReceivingDate() {
        return mServerReceivingDate;
    }

    /**
     * Sets the server receiving date.
     * 
     * @param receivingDate
     */
    public void setServerReceivingDate(long receivingDate) {
        mServerReceivingDate = receivingDate;
    }

    /**
     * Sets the size of the payload.
     * 
     * @param payloadSize
     */
    public void setPayloadSize(long payloadSize) {
        mPayloadSize = payloadSize;
    }

    /**
     * Gets the size of the payload.
     *
     * @return The size of the payload.
     */
    public long getPayloadSize() {
        return mPayloadSize;
    }

    public String getDownloadRoute(){
        return DOWNLOAD_ROUTE;
    }
}
