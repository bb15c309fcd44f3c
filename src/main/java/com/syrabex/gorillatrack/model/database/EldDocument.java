package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "eld_documents")
public class EldDocument {

    @DatabaseField(generatedId = true, columnName = "id")
    private Long mId;

    @DatabaseField(columnName = "idOwner")
    private Long mIdOwner;

    @DatabaseField(columnName = "send")
    private boolean mSend;

    /** The server's id of a document downloaded from it; null for one made here. */
    @DatabaseField(columnName = "serverId")
    private Long mServerId;

    EldDocument() {
    }

    /** A document the server already holds. */
    public EldDocument(Long serverId, Long idOwner) {
        mServerId = serverId;
        mIdOwner = idOwner;
        mSend = true;
    }
}
