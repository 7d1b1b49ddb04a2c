/*
 * Checks paging of the user list on a standby HA node when the caller is a temporary authenticated
 * user that is not in the store. The user repository is a proxy that slices a fixed list of four
 * names by the skip and limit it is given. The HA status repository always reports standby, so the
 * merged page and the total come only from the code under test.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.utils.UserUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class HaStandbyAuthenticatedUserRepositoryTest {

    /** On a standby node the temporary user sorts into the page where its name belongs, here the second one. */
    @Test
    void temporaryUserIsPlacedOnTheSecondPage() {
        List<User> stored = Stream.of("alice", "bob", "carol", "dave")
                .map(name -> UserUtils.mgmtUserBuilder().withName(name).build()).collect(Collectors.toList());
        UserRepository users = (UserRepository) Proxy.newProxyInstance(UserRepository.class.getClassLoader(),
                new Class<?>[]{UserRepository.class}, (p, method, args) -> {
                    // args[1] and args[2] are read as the skip and limit Longs, in the shape of
                    // the getAll call below; end is clipped to the list size, so a page past the
                    // end is shorter rather than an error.
                    int skip = ((Long) args[1]).intValue();
                    int end = Math.min(stored.size(), skip + ((Long) args[2]).intValue());
                    EntityList<User> page = EntityList.from(new ArrayList<>(stored.subList(skip, end)));
                    // The count is the number of stored users, 4, not the size of the page.
                    page.setCount(stored.size());
                    return page;
                });
        HAStatus standby = new HAStatus();
        standby.setNodeState(HANodeState.HA_STANDBY_NODE);
        HAStatusRepository haStatusRepository = new HAStatusRepository() {
            @Override
            public HAStatus getEntity(String uuid, RepositoryParam<?> param) {
                return standby;
            }
        };
        // Setting userNameId to the temporary uuid marks the caller as that extra user, and the
        // name cat sorts between carol and dave.
        RepositoryParam<?> param = new RepositoryParam<>().userName("cat")
                .userNameId(HaStandbyAuthenticatedUserRepository.AUTHENTICATED_USER_TEMP_UUID);

        EntityList<User> page = new HaStandbyAuthenticatedUserRepository(users, haStatusRepository, null)
                .getAll(Collections.singletonList("name"), 2L, 2L, param);

        // Sorted, the five names are alice, bob, carol, cat, dave. Skip 2 with limit 2 gives carol
        // and cat, and the count grows from 4 to 5.
        assertEquals(List.of("carol", "cat"),
                page.getEntities().stream().map(User::getName).collect(Collectors.toList()));
        assertEquals(5, page.getCount());
    }
}
