/*
 * Full-screen billing canvas that offers paid SMS actions, sends the message, and applies the
 * bought effect to the running game before returning to it. show puts it on the display with
 * screen 10. keyPressed chooses between sending, backing out and moving the shop selection,
 * depending on page. sendMessage records the outcome in sendResult, which paint turns into the
 * success or failure screen. On success paint calls handleSelect, which changes game state, may
 * save it through SaveData, and hides the canvas. A coin count is kept as an int in the record
 * store named charge.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ShopCanvas extends Canvas {
    public static boolean shopOpen = false;
    /**
     * screen values are 10 prompt, 20 send failed, 30 sent, 40 wait before declining, 50 sending,
     * and -1 idle after finishing. sendResult is 0 while nothing is pending, 1 on success and 2 on
     * failure; waitCounter counts paints on screen 40.
     */
    public byte screen, sendResult = 0, waitCounter = 0;
    /**
     * page selects the prompt: 0 activation, 1 revive, 2 the five-item shop menu, 3 confirming the
     * item at selected.
     */
    public int coins = 10, selected, upgradeTier, page;
    public String smsText = "SERVICE_CODE_PLACEHOLDER", smsNumber = "123456";
    public String[] menuItems = new String[]{"购买血量加满", "购买手雷X2", "购买防弹衣X2",
            "购买保存当前关卡", "进入下关并保存"};
    public start midlet;
    public Display display;

    public ShopCanvas(start midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        // On the first run the starting coins are written as record 1 of the store; later runs
        // read the saved count back.
        if (!hasSavedData()) {
            appendCharge(coins);
        } else loadCoins();
        // After the fixed cutoff day the destination number gets a prefix.
        if (isPastDate(2007, 9, 31))
            smsNumber = new StringBuffer("1066").append(smsNumber).toString();
    }

    public final void show() {
        this.screen = 10;
        // shopOpen is static, so it is a single flag for the whole application.
        shopOpen = true;
        this.setFullScreenMode(true);
        this.display.setCurrent(this);
    }

    private void hide() {
        shopOpen = false;
        this.display.setCurrent(this.midlet.game);
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        // Clears a fixed 176 by 208 area. Text anchors 17, 36 and 40 are top-centre, bottom-left
        // and bottom-right, so the two answers sit in the lower corners.
        g.fillRect(0, 0, 176, 208);
        switch (this.screen) {
            case 10:
                g.setColor(255, 255, 255);
                if (this.page == 0) {
                    g.drawString("发短信激活游戏?", 88, 84, 17);
                    g.drawString("信息费2元", 88, 104, 17);
                    g.drawString("是", 0, 208, 36);
                    g.drawString("否", 176, 208, 40);
                } else if (this.page == 1) {
                    g.drawString("发短信原地复活?", 88, 84, 17);
                    g.drawString("信息费2元", 88, 104, 17);
                    g.drawString("是", 0, 208, 36);
                    g.drawString("否", 176, 208, 40);
                } else if (this.page == 2) {
                    for (int i = 0; i < 5; i++)
                        if (i != this.selected) {
                            g.setColor(255, 255, 255);
                            // Menu rows start at y 44 and step down 20 px, with the selected row
                            // in red.
                            g.drawString(this.menuItems[i], 88, 104 + i * 20 - 60,
                                    17);
                        } else {
                            g.setColor(255, 0, 0);
                            g.drawString(this.menuItems[i], 88, 104 + i * 20 - 60,
                                    17);
                        }
                    g.setColor(255, 255, 255);
                    g.drawString("购买", 0, 208, 36);
                    g.drawString("退出", 176, 208, 40);
                } else if (this.page == 3) {
                    g.drawString("发送短信", 88, 64, 17);
                    g.drawString("激活此功能?", 88, 84, 17);
                    g.drawString("信息费2元", 88, 104, 17);
                    g.drawString("是", 0, 208, 36);
                    g.drawString("否", 176, 208, 40);
                }
                break;
            case 20:
                g.setColor(255, 255, 255);
                g.drawString("发送失败", 88, 84, 17);
                g.drawString("继续发送?", 88, 104, 17);
                g.drawString("是", 0, 208, 36);
                g.drawString("否", 176, 208, 40);
                break;
            case 30:
                g.setColor(255, 255, 255);
                g.drawString("发送成功", 88, 84, 17);
                // Calling handleSelect from paint applies the purchase only once, because
                // handleSelect leaves screen at -1.
                this.handleSelect();
                break;
            case 40:
                g.setColor(255, 255, 255);
                g.drawString("请稍等...", 88, 84, 17);
                // Declining waits about 20 paints before confirm runs; the counter is reset and
                // then incremented, so later waits start counting from 1.
                if (this.waitCounter == 20) {
                    this.waitCounter = 0;
                    this.confirm();
                }
                this.waitCounter++;
                break;
            case 50:
                g.setColor(255, 255, 255);
                g.drawString("发送中...", 88, 84, 17);
                // Polls the result left by sendMessage: 0 keeps this screen, and the result is
                // cleared once read so the next send starts fresh.
                if (this.sendResult != 0) if (this.sendResult == 1) {
                    this.screen = 30;
                    this.sendResult = 0;
                } else if (this.sendResult == 2) {
                    this.screen = 20;
                    this.sendResult = 0;
                }
                break;
        }
    }

    public final void keyPressed(int key) {
        if (this.page == 0) {
            switch (this.screen) {
                case 10:
                    // Key -6 takes the left-hand option and sends the SMS; key -7 takes the
                    // right-hand option and goes to the wait screen.
                    if (key == -6) this.sendSms();
                    else if (key == -7) this.screen = 40;
                    break;
                case 20:
                    if (key == -6) this.sendSms();
                    else if (key == -7) this.screen = 40;
                    break;
            }
        } else if (this.page == 1) {
            switch (this.screen) {
                case 10:
                    if (key == -6) this.sendSms();
                    else if (key == -7) this.screen = 40;
                    break;
                case 20:
                    if (key == -6) this.sendSms();
                    else if (key == -7) this.screen = 40;
                    break;
            }
        } else if (this.page == 2) {
            // Keys -1 and -2 move the selection with wraparound: up from 0 goes to 4, and down
            // from 4 goes to 0.
            if (key == -1)
                this.selected = this.selected < 1 ? 4 : this.selected - 1;
            else if (key == -2) this.selected = this.selected > 3 ? 0 : this.selected + 1;
            else if (key == -6) {
                // Only items that would change something open the confirmation: next level below
                // level index 2, health below 99, or either ammo below 8; saving always qualifies.
                if (this.selected == 4 && this.midlet.game.levelIndex < 2 || this.selected == 0 && this.midlet.game.health < 99 || this.selected == 1 && this.midlet.game.rightAmmo < 8 || this.selected == 2 && this.midlet.game.downAmmo < 8 || this.selected == 3)
                    this.page = 3;
            } else if (key == -7) this.screen = 40;
        } else if (this.page == 3) switch (this.screen) {
            // On the confirmation, the right-hand option returns to the menu instead of going to
            // the wait screen.
            case 10:
                if (key == -6) this.sendSms();
                else if (key == -7) this.page = 2;
                break;
            case 20:
                if (key == -6) this.sendSms();
                else if (key == -7) {
                    this.page = 2;
                    this.screen = 10;
                }
        }
    }

    private void confirm() {
        // Declining activation ends the MIDlet; declining revive sets health to 120 and returns to
        // the game; pages 2 and 3 simply return. Any other page stays on this canvas.
        if (this.page == 0) {
            this.midlet.notifyDestroyed();
            return;
        } else if (this.page == 1) this.midlet.game.health = 120;
        else if (this.page != 3 && this.page != 2) return;
        this.hide();
    }

    private void handleSelect() {
        // Runs after a successful send, and allows play again on every page.
        this.midlet.game.canPlay = true;
        if (this.page == 0) {
            this.coins++;
            // Overwrites record 1 of the charge store with the new count.
            saveCoins(this.coins);
        } else if (this.page == 1) {
            this.midlet.game.playerDying = false;
            this.midlet.game.health = 99;
        } else if (this.page == 3) {
            switch (this.selected) {
                case 0:
                    this.midlet.game.health = 99;
                    hide();
                    this.screen = -1;
                    return;
                case 1:
                    // Ammo purchases add 2, capped at 8: 5 becomes 7, and 7 becomes 8.
                    this.midlet.game.rightAmmo = this.midlet.game.rightAmmo > 6 ? 8
                            : this.midlet.game.rightAmmo + 2;
                    break;
                case 2:
                    this.midlet.game.downAmmo = this.midlet.game.downAmmo > 6 ? 8
                            : this.midlet.game.downAmmo + 2;
                    break;
                case 3:
                    // Saving writes the current state and returns, skipping the save shared by the
                    // other items.
                    SaveData.save("game", SaveData.joinFields(this.midlet.game.savedLevel,
                            this.midlet.game.levelIndex, this.midlet.game.health,
                            this.midlet.game.rightAmmo, this.midlet.game.downAmmo));
                    hide();
                    this.screen = -1;
                    return;
                case 4:
                    if (this.midlet.game.levelIndex < 2) {
                        // Advances only while level index is below 2; the save after the switch
                        // then records the new level.
                        this.upgradeTier = 2;
                        this.midlet.game.nextLevel();
                    }
                    break;
                default:
                    hide();
                    this.screen = -1;
                    return;
            }
            SaveData.save("game", SaveData.joinFields(this.midlet.game.savedLevel,
                    this.midlet.game.levelIndex, this.midlet.game.health,
                    this.midlet.game.rightAmmo, this.midlet.game.downAmmo));
        }
        // Returning to the game and parking screen at -1 keeps later paints from repeating this
        // work.
        this.hide();
        this.screen = -1;
    }

    private void sendSms() {
        this.screen = 50;
        // screen is set to 50 before sending, so paint shows progress and then picks up the
        // result.
        this.sendMessage(this.smsText, this.smsNumber);
    }

    // Sends the text to the given number; the result is picked up by paint().
    private void sendMessage(String text, String number) {
        try {
            MessageConnection connection = (MessageConnection) Connector
                    .open("sms://" + number);
            TextMessage msg = (TextMessage) connection.newMessage("text");
            msg.setPayloadText(text);
            connection.send(msg);
            this.sendResult = 1;
        } catch (Exception e) {
            this.sendResult = 2;
        }
    }

    private static void appendCharge(int value) {
        try {
            RecordStore store = RecordStore.openRecordStore("charge", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(buffer);
            dataStream.writeInt(value);
            byte[] bytes = buffer.toByteArray();
            // In a new store the first added record gets id 1, which saveCoins later overwrites.
            store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void saveCoins(int value) {
        try {
            RecordStore store = RecordStore.openRecordStore("charge", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(buffer);
            dataStream.writeInt(value);
            byte[] bytes = buffer.toByteArray();
            // Any exception here, such as a missing store or record, is swallowed, so the count is
            // not saved.
            store.setRecord(1, bytes, 0, bytes.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void loadCoins() {
        try {
            RecordStore store = RecordStore.openRecordStore("charge", false);
            // Reads the record whose id equals the record count, which is the last one while ids
            // stay contiguous; on any error coins keeps its default of 10.
            ByteArrayInputStream buffer = new ByteArrayInputStream(
                    store.getRecord(store.getNumRecords()));
            DataInputStream dataStream = new DataInputStream(buffer);
            this.coins = dataStream.readInt();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static boolean hasSavedData() {
        int count = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("charge", false);
            // A missing store throws, which leaves count at 0, so the result is false.
            count = store.getNumRecords();
            store.closeRecordStore();
        } catch (Exception e) {
        }
        if (count == 0) {
            return false;
        } else {
            return true;
        }
    }

    // Month is zero-based, as in Calendar.
    private static boolean isPastDate(int expYear, int expMonth, int expDay) {
        // expDate starts from now with only year, month and day replaced, so it keeps the current
        // time of day; after() is a strict comparison.
        Calendar today = Calendar.getInstance();
        Calendar expDate = Calendar.getInstance();
        expDate.set(Calendar.YEAR, expYear);
        expDate.set(Calendar.MONTH, expMonth);
        expDate.set(Calendar.DATE, expDay);
        if (today.after(expDate)) {
            return true;
        } else {
            return false;
        }
    }
}
