/*
 * Drives the scene SDK's RequestManager through create, list and delete for a logged-in user. It
 * checks each reply, and checks the server's own list after the delete.
 */
package com.ixritec.machtalk.jobs;

import static org.junit.Assert.assertEquals;

import com.ixritec.scene.SceneSDK;
import com.ixritec.scene.bean.SmartScene;
import com.ixritec.scene.manager.RequestManager;

import org.junit.Test;

import java.util.List;

public class SceneJobTest extends CloudJobTest {

    @Test
    public void scenesAreListedCreatedAndDeleted() {
        String phone = "13800000005";
        cloud.addUser(phone, "pw");
        loggedIn(phone, "pw");
        RequestManager scenes = SceneSDK.getRequestManager();

        SmartScene scene = new SmartScene();
        scene.setName("Night");
        scene.setConditionType(1);
        scenes.createCustomSmartScene(scene, new Reply<Integer>() { });
        // A successful create replies with 0.
        assertEquals(0, next());
        scenes.getSmartScenes(0, -1, -1, 1, 10, new Reply<List<SmartScene>>() { });
        // Unchecked cast: next() yields Object, and the list type comes from the Reply's type
        // argument.
        List<SmartScene> list = (List<SmartScene>) next();
        assertEquals(1, list.size());
        assertEquals("Night", list.get(0).getName());

        // The scene id from the list is sent back as a string.
        scenes.deleteCustomSmartScene(String.valueOf(list.get(0).getId()), new Reply<Integer>() { });
        assertEquals(0, next());
        // The cloud's own scene list for the user is now empty.
        assertEquals(0, cloud.sceneNames(phone).size());
    }
}
