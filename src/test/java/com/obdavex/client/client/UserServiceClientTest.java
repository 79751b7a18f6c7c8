/*
 * Checks that calling huoquliulanqimiyao on UserServiceClient.INSTANCE fails with an IOException.
 */
package com.obdavex.client.client;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class UserServiceClientTest {

    @Test
    void browserLicenceKeyFetchIsRefused() {
        assertThrows(IOException.class, UserServiceClient.INSTANCE::huoquliulanqimiyao);
    }
}
