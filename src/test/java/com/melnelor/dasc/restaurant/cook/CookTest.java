/*
 * Drives Cook's command-line main end to end, from writing an encrypted license.req to reading
 * results back into Food through fastjson and Cook's extract methods. One key pair, made at class
 * load, serves every test: the public key encrypts requests as the licensed application would and
 * reads licenses, while the private key issues licenses and reads requests. run swaps System.err
 * for a buffer so the printed output can be checked, and exceptions from main still reach
 * assertThrows. Files are relative to the working directory, so license.req and license.lic are
 * shared across tests and reset by writeRequest before each one.
 */
package com.melnelor.dasc.restaurant.cook;

import com.alibaba.fastjson2.JSON;
import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.dasc.restaurant.food.Food;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 每个测试在surefire的工作目录target/test-work中写入license.req，并在运行时生成RSA密钥对
 */
public class CookTest {
    /**
     * vr output is checked to contain this exact text, so its key order and spacing matter.
     * customerName and appName are absent because -c and -a supply them.
     */
    private static final String REQUEST = "{\"environment\":\"PROD\",\"customerGuid\":\"c-1\",\"appGuid\":\"a-2\",\"cpu\":\"CPU-3\",\"os\":\"Linux\"}";
    /**
     * Static fields initialise in order, so PAIR must come before the two encodings that read it.
     */
    private static final KeyPair PAIR = newPair();
    /**
     * The key goes to Cook as base64 of getEncoded(), which is PKCS#8 for the private key and
     * X.509 for the public key; this is the text -k takes.
     */
    private static final String PRIVATE_KEY = encode(PAIR.getPrivate().getEncoded());
    private static final String PUBLIC_KEY = encode(PAIR.getPublic().getEncoded());

    private static KeyPair newPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        }catch (Exception ex) {
            // A static initialiser cannot throw checked exceptions, so they are wrapped here.
            throw new IllegalStateException(ex);
        }
    }

    private static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * 代替被许可的应用：用公钥加密申请
     */
    private static byte[] encryptRequest(String json) throws Exception {
        // This is one doFinal block: a 2048-bit key with PKCS#1 padding fits at most 256 - 11 =
        // 245 bytes, which is enough for REQUEST and its TEST variant.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, PAIR.getPublic());
        return cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
    }

    private static String run(String... args) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on, so every println reaches the buffer before it is read.
        System.setErr(new PrintStream(out, true));
        try {
            Cook.main(args);
        }finally {
            // Restored in finally so that tests expecting main to throw do not leave System.err
            // redirected.
            System.setErr(err);
        }
        // Decoded with the platform default charset, the same charset the PrintStream used to
        // encode, so Chinese text round-trips.
        return new String(out.toByteArray());
    }

    private static String lastLine(String text) {
        // Trimming first stops a trailing newline (or \r\n) from making the last element empty, so
        // the glb base64 line is found.
        String[] lines = text.trim().split("\n");
        return lines[lines.length - 1];
    }

    @BeforeEach
    public void writeRequest() throws Exception {
        // License.req is rewritten each time because some tests delete or replace it.
        Files.write(Paths.get("license.req"), encryptRequest(REQUEST));
        // Removing license.lic here means the file-absent checks see only the current run.
        Files.deleteIfExists(Paths.get("license.lic"));
    }

    @Test
    public void glWritesLicenseFile() throws Exception {
        // -c and -a name the customer and app, -e sets expiry, -g sets grace days and -f sets
        // excluded functions; the GUIDs and cpu come from the request.
        run("gl", "-k", PRIVATE_KEY, "-c", "客户", "-a", "应用", "-e", "2027.12.31", "-g", "7", "-f", "report,export");
        Food food = JSON.parseObject(Cook.extractFileLicense(PUBLIC_KEY, "license.lic"), Food.class);
        assertEquals("客户", food.getCustomerName());
        assertEquals("应用", food.getAppName());
        assertEquals(7, food.getGraceDays());
        assertEquals("report,export", food.getExcludedFunctions());
        assertEquals("a-2", food.getAppGuid());
        assertEquals("c-1", food.getCustomerGuid());
        assertEquals("CPU-3", food.getCpu());
        assertEquals(new SimpleDateFormat("yyyy.MM.dd").parse("2027.12.31"), food.getExpire());
    }

    @Test
    public void glbPrintsBase64License() {
        String output = run("glb", "-k", PRIVATE_KEY, "-c", "客户", "-a", "应用", "-e", "2027.12.31");
        // glb prints the base64 license as its last stderr line and, as the check below shows,
        // writes no file.
        Food food = JSON.parseObject(Cook.extractBase64License(PUBLIC_KEY, lastLine(output)), Food.class);
        assertEquals("客户", food.getCustomerName());
        assertEquals(0, food.getGraceDays());
        assertFalse(Files.exists(Paths.get("license.lic")));
    }

    @Test
    public void vlShowsFileAndBase64License() {
        // 未给出命令时默认为gl
        run("-k", PRIVATE_KEY, "-c", "客户", "-a", "应用", "-e", "2027.12.31");
        assertTrue(run("vl", "-k", PUBLIC_KEY).contains("\"customerName\":\"客户\""));
        // The license is built in process with a different customer name, which shows that vl -b
        // reads the argument and not license.lic.
        String base64 = Cook.generateStandardBase64License(PRIVATE_KEY, "2027.12.31", null, "另一客户", "应用", null);
        assertTrue(run("vl", "-k", PUBLIC_KEY, "-b", base64).contains("\"customerName\":\"另一客户\""));
    }

    @Test
    public void vrShowsFileAndBase64Request() throws Exception {
        assertTrue(run("vr", "-k", PRIVATE_KEY).contains(REQUEST));
        String other = REQUEST.replace("PROD", "TEST");
        assertTrue(run("vr", "-k", PRIVATE_KEY, "-b", encode(encryptRequest(other))).contains(other));
    }

    @Test
    public void helpAndArgumentErrors() {
        assertTrue(run().contains("使用帮助"));
        // An unknown token prints help and issues nothing.
        assertTrue(run("gl", "unknown", "-k", PRIVATE_KEY).contains("使用帮助"));
        assertFalse(Files.exists(Paths.get("license.lic")));

        // A -k with no value after it is the last token.
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> run("gl", "-c", "客户", "-k"));
        assertEquals("参数[-k]缺少值", ex.getMessage());
        // A value starting with - is refused, even a negative number, and the message quotes the
        // flag and the value.
        ex = assertThrows(IllegalArgumentException.class, () -> run("-k", PRIVATE_KEY, "-g", "-1"));
        assertEquals("参数[-g]的值不能以-开头：-1", ex.getMessage());
        ex = assertThrows(IllegalArgumentException.class, () -> run("-k", PRIVATE_KEY, "-c", "客户", "-a", "应用"));
        assertEquals("缺少过期时间参数或参数值为空", ex.getMessage());
        // A non-numeric -g escapes unwrapped as NumberFormatException.
        assertThrows(NumberFormatException.class, () -> run("-k", PRIVATE_KEY, "-c", "客户", "-a", "应用", "-e", "2027.12.31", "-g", "seven"));
    }

    @Test
    public void devRequestGivesDeveloperLicense() throws Exception {
        Files.write(Paths.get("license.req"), encryptRequest(REQUEST.replace("PROD", "dev")));
        run("-k", PRIVATE_KEY, "-c", "客户", "-a", "应用", "-e", "2027.12.31");
        Food food = JSON.parseObject(Cook.extractFileLicense(PUBLIC_KEY, "license.lic"), Food.class);
        // A "dev" request overrides -c: the name becomes "Developers", the GUID "0", and cpu and
        // os are null, while -a still sets the app name.
        assertEquals("Developers", food.getCustomerName());
        assertEquals("0", food.getCustomerGuid());
        assertNull(food.getCpu());
        assertNull(food.getOs());
        assertEquals("应用", food.getAppName());
    }

    @Test
    public void devLicensesNeedNoRequest() throws Exception {
        // The request file is deleted to show that the dev-license methods never read it.
        Files.delete(Paths.get("license.req"));
        Food food = JSON.parseObject(Cook.extractBase64License(PUBLIC_KEY, Cook.generateDevBase64License(PRIVATE_KEY)), Food.class);
        assertEquals("Developers", food.getCustomerName());
        assertEquals("Ultimate", food.getAppSerial());
        assertTrue(food.getExpire().after(new Date()));

        // The expiry of the base64 dev license is reused for the file version.
        Cook.generateDevFileLicense(PRIVATE_KEY, food.getExpire());
        assertEquals("DEV", JSON.parseObject(Cook.extractFileLicense(PUBLIC_KEY, "license.lic"), Food.class).getEnvironment());
    }

    @Test
    public void keyOfAnotherPairIsRefusedWithCallersMessage() {
        KeyPair other = newPair();
        run("-k", PRIVATE_KEY, "-c", "客户", "-a", "应用", "-e", "2027.12.31");
        // Decrypting with the other pair's key raises BusinessException, whose message names the
        // file that failed.
        BusinessException ex = assertThrows(BusinessException.class, () -> run("vl", "-k", encode(other.getPublic().getEncoded())));
        assertEquals("解密许可证文件数据时出错：license.lic", ex.getMessage());
        ex = assertThrows(BusinessException.class, () -> run("vr", "-k", encode(other.getPrivate().getEncoded())));
        assertEquals("解密申请文件数据时出错：license.req", ex.getMessage());
    }

    @Test
    public void missingRequestFileIsReported() throws Exception {
        Files.delete(Paths.get("license.req"));
        BusinessException ex = assertThrows(BusinessException.class, () -> run("-k", PRIVATE_KEY, "-c", "客户", "-a", "应用", "-e", "2027.12.31"));
        assertEquals("找不到申请文件[license.req]", ex.getMessage());
    }
}
