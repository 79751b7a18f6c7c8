/*
 * Checks HostCookieService saving, replacement, deletion and clearing against its persisted store.
 * A new instance built by reflection re-reads the store after each step. It also checks that the
 * cookie CookieManagerHelper returns for the GENERIC host follows what is saved and deleted.
 */
package com.obdavex.client.service;

import com.obdavex.client.model.HostCookieEntity;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.extractor.cookie.CookieManagerHelper;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class HostCookieServiceTest {

    /**
     * Builds a separate instance through the non-public constructor, so each listAll reads
     * persisted data and not the singleton's state.
     */
    private static HostCookieService freshStore() throws Exception {
        Constructor<HostCookieService> c = HostCookieService.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    @Test
    void cookiesAreSavedListedDeletedClearedAndReadBack() throws Exception {
        HostCookieService service = HostCookieService.INSTANCE;
        service.clearAllCookie();
        service.save(VideoHostEnum.GENERIC.name(), "a=1");
        service.save("example.test", "b=2");
        // Saving GENERIC again replaces its content instead of adding a row. The store keeps two
        // entries, and GENERIC stays first with a=3.
        service.save(VideoHostEnum.GENERIC.name(), "a=3");

        List<HostCookieEntity> reloaded = freshStore().listAll();
        assertEquals(2, reloaded.size());
        assertEquals(VideoHostEnum.GENERIC.name(), reloaded.get(0).getHost());
        assertEquals("a=3", reloaded.get(0).getContent());
        assertEquals("b=2", reloaded.get(1).getContent());
        // 请求所带的 Cookie 跟着保存的 Cookie 走
        assertEquals("a=3", CookieManagerHelper.getCookie(VideoHostEnum.GENERIC));

        service.deleteCookieByHost(VideoHostEnum.GENERIC.name());
        // Deleting the host's saved cookie also leaves CookieManagerHelper with no cookie for it.
        assertNull(CookieManagerHelper.getCookie(VideoHostEnum.GENERIC));
        assertEquals(List.of("example.test"), freshStore().listAll().stream().map(HostCookieEntity::getHost).toList());

        service.clearAllCookie();
        assertTrue(freshStore().listAll().isEmpty());
    }
}
