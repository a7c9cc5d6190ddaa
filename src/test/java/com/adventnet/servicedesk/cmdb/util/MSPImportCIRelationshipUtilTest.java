/*
 * Checks which CI row getCiRow returns for a name and CI type within account "Acme". Sites tie CIs
 * to accounts through AccountSiteMapping: site 11 is Acme's, 21 is Beta's and 1 is the provider's,
 * while site 99 belongs to no account.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.DatabaseTest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MSPImportCIRelationshipUtilTest extends DatabaseTest {

    @BeforeEach
    void data() throws Exception {
        sql("INSERT INTO AccountDefinition (ORG_ID, NAME, ISMSPORGANIZATION) VALUES (1, 'Provider', TRUE), (10, 'Acme', FALSE), (20, 'Beta', FALSE)",
            "INSERT INTO AccountSiteMapping VALUES (1, 1), (11, 10), (21, 20)",
            "INSERT INTO CIType VALUES (1, 'Server', 'Asset'), (2, 'Service', NULL)",
            "INSERT INTO CI VALUES (100, 'web', 1, 11), (101, 'db', 1, 21), (102, 'db', 1, 11), (103, 'mon', 1, 1), (104, 'svc', 2, 99), (105, 'box', 1, 99)");
    }

    Long find(String name, long type) throws Exception {
        Row ci = MSPImportCIRelationshipUtil.getInstance().getCiRow(name, type, "Acme");
        return ci == null ? null : (Long) ci.get("CIID");
    }

    @Test
    void findsTheAccountsCiOfThatNameAndType() throws Exception {
        assertEquals(100L, find("web", 1));
        assertNull(find("web", 2));
    }

    @Test
    void anotherAccountsCiOfTheSameNameIsNotFound() throws Exception {
        // CI 101 has the same name and type but sits on Beta's site, so once 102 is gone nothing
        // is found.
        assertEquals(102L, find("db", 1));
        sql("DELETE FROM CI WHERE CIID = 102");
        assertNull(find("db", 1));
    }

    @Test
    void findsTheProvidersCisAndNonAssetCisOnSitesOfNoAccount() throws Exception {
        assertEquals(103L, find("mon", 1));
        // CI 104 is on an unmapped site but has type 2, which is not marked 'Asset', so it is
        // found. CI 105 is on the same site but has asset type 1, so it is not found.
        assertEquals(104L, find("svc", 2));
        assertNull(find("box", 1));
    }
}
