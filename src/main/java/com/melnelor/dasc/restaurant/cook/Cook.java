/*
 * Command-line tool and static helpers that create, RSA-encrypt, decrypt and display license data.
 * main reads a command word and option/value pairs, then dispatches. vr decrypts a request with a
 * private key, and vl decrypts a license with a public key. gl and glb decrypt license.req, parse
 * its JSON into a Food, and overwrite expiry, grace days, names and excluded functions. The result
 * is serialised as pretty JSON and encrypted with the same private key, then written to
 * license.lic (gl) or logged as Base64 (glb). Bad arguments raise IllegalArgumentException, while
 * file and crypto failures are wrapped in BusinessException.
 */
package com.melnelor.dasc.restaurant.cook;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;
import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.util.base.DateUtil;
import com.melnelor.bdf.util.base.FileUtil;
import com.melnelor.bdf.util.base.RsaUtil;
import com.melnelor.bdf.util.base.StringUtil;
import com.melnelor.dasc.restaurant.food.Food;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.NoSuchFileException;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cook {
    protected static Logger log = LoggerFactory.getLogger(Cook.class);
    /**
     * Any option value starting with this prefix is rejected by getOptionValue.
     */
    private static final String OPTION_TAG = "-";

    /**
     * Both file names are bare relative names, so they are resolved against the process working
     * directory.
     */
    private static final String REQUEST_FILE_NAME = "license.req";
    private static final String LICENSE_FILE_NAME = "license.lic";
    /**
     * Pattern used to parse every expire string: four-digit year, month and day separated by dots.
     */
    private static final String DATE_FORMAT = "yyyy.MM.dd";

    /**
     * Internal codes for the gl, glb, vl and vr command words; gl is the default when no command
     * word is given.
     */
    private static final int COMMAND_GENERATE_LICENSE_FILE = 1;
    private static final int COMMAND_GENERATE_LICENSE_BASE64 = 2;
    private static final int COMMAND_VIEW_LICENSE = 3;
    private static final int COMMAND_VIEW_REQUEST = 4;


    private static void help() {
        help("");
    }
    /**
     * Logs the usage text with errorMsg substituted into the first placeholder; the no-argument
     * overload passes an empty message.
     */
    private static void help(String errorMsg) {
        log.info(
                "参数错误：{}\n\n"
                        + "使用帮助：[command] -k rsaKey [-c customerName -a appName -e expireDate -f excludedFunctions]\n"
                        + "	command：命令，可选项，可选值为：\n"
                        + "		 gl 创建标准文件许可证，rsaKey须使用私钥，customerName、appName、expireDate必填；（未填写命令时的）默认命令\n"
                        + "		 glb 创建标准base64许可证，rsaKey须使用私钥，customerName、appName、expireDate必填\n"
                        + "		 vl 查看文件或base64许可证，当同时使用-b参数时查看该参数值对应的许可证，否则查看文件license.lic所包含的许可证；rsaKey须使用公钥\n"
                        + "		 vr 查看文件或base64申请，当同时使用-b参数时查看该参数值对应的申请，否则查看文件license.req所包含的申请；注意rsaKey须使用私钥\n"
                        + "	-k rsaKey		 RSA密钥（根据command不同，可能为公钥或私钥），必填\n"
                        + "	-c customerName	 申请中customerGuid对应的客户的全称，创建许可证时必填\n"
                        + "	-a appName		 申请中appGuid对应的应用的名称，创建许可证时必填\n"
                        + "	-f excludedFunctions 以','分隔的排除功能标识列表，创建许可证时可选项\n"
                        + "	-e expireDate	 过期日期，从此日期0点开始，系统将不能使用，创建许可证时必填\n"
                        + "	-g graceDate	 宽限期天数，超过过期时间后可使用的天数，默认为0，最大为30，创建许可证时可选项\n"
                        + "	-b base64Data	 base64数据（根据command不同，可能为申请或许可证），查看申请或许可证时可选项\n"
                        + "	注意：由于同一个客户的同一个应用系统可能在多台服务器上运行，每一台服务器均需要生成对应的许可证"
                ,errorMsg);
    }



    public static void main(String[] args)  {
        if ((args == null) || (args.length <= 0)) {
            help();
            return;
        }
        // mask the RSA key so it does not end up in the log
        String[] loggedArgs = args.clone();
        // The bound i + 1 < length lets a trailing -k with no value be skipped instead of indexing
        // past the end. Only the copy is masked, so parsing below still sees the real key.
        for (int i = 0; i + 1 < loggedArgs.length; i++) {
            if ("-k".equals(loggedArgs[i])) {
                loggedArgs[i + 1] = "******";
            }
        }
        log.info(StringUtil.join(loggedArgs," "));


        int command = COMMAND_GENERATE_LICENSE_FILE;
        String expire = null;
        String graceDays = null;
        String customerName = null;
        String appName = null;
        String excludedFunctions = null;
        String rsaKey = null;
        String base64Data = null;

        int index = 0;

        try {
            // Command words and options may appear in any order, and a later command word
            // overrides an earlier one.
            while (index < args.length) {
                String arg = args[index];
                switch (arg) {
                    case "glb":command = COMMAND_GENERATE_LICENSE_BASE64;break;
                    case "gl":command = COMMAND_GENERATE_LICENSE_FILE;break;
                    case "vl":command = COMMAND_VIEW_LICENSE;break;
                    case "vr":command = COMMAND_VIEW_REQUEST;break;
                    case "-k":
                        // The post-increment passes the option's own position to getOptionValue
                        // and leaves index on the value. The index++ at the loop end then skips
                        // past it. Example: for ["vl","-k","K"], index 0 sets the command, index 1
                        // reads "K" and moves to 2, and the loop-end increment makes it 3, which
                        // ends the loop.
                        rsaKey = getOptionValue(args, index++);
                        break;
                    case "-c":
                        customerName = getOptionValue(args, index++);
                        break;
                    case "-a":
                        appName = getOptionValue(args, index++);
                        break;
                    case "-f":
                        excludedFunctions = getOptionValue(args, index++);
                        break;
                    case "-e":
                        expire = getOptionValue(args, index++);
                        break;
                    case "-g":
                        graceDays = getOptionValue(args, index++);
                        break;
                    case "-b":
                        base64Data = getOptionValue(args, index++);
                        break;
                    default:
                        // An unknown token prints usage and returns quietly, unlike a missing
                        // option value, which throws.
                        help();
                        return;
                }
                index++;
            }


            // For both view commands, an absent or empty -b value means the fixed file is read
            // instead.
            if (command == COMMAND_VIEW_REQUEST) {
                String request = null;
                if (StringUtil.isEmpty(base64Data)) {
                    request = extractFileRequest(rsaKey,REQUEST_FILE_NAME);
                }else {
                    request = extractBase64Request(rsaKey,base64Data);
                }
                viewRequest(request);
                return;
            }

            if (command == COMMAND_VIEW_LICENSE) {
                String license = null;
                if (StringUtil.isEmpty(base64Data)) {
                    license = extractFileLicense(rsaKey,LICENSE_FILE_NAME);
                }else {
                    license = extractBase64License(rsaKey,base64Data);
                }
                viewLicense(license);
                return;
            }

            if (command == COMMAND_GENERATE_LICENSE_FILE) {
                generateStandardFileLicense(rsaKey,expire,graceDays,customerName,appName,excludedFunctions);
                return;
            }


            // glb only logs the Base64 text through viewLicense; it does not write license.lic.
            if (command == COMMAND_GENERATE_LICENSE_BASE64) {
                String license = generateStandardBase64License(rsaKey,expire,graceDays,customerName,appName,excludedFunctions);
                viewLicense(license);
            }
        }catch (IllegalArgumentException ex) {
            // Usage is shown first, then the exception is rethrown so the run still fails.
            // BusinessException is not caught here and propagates without the usage text.
            help(ex.getMessage());
            throw ex;
        }
    }



    private static void viewRequest(String request) {
        log.info("许可证申请：\n" + request);
    }

    private static void viewLicense(String license) {
        log.info("许可证：\n" + license);
    }


    public static String extractFileRequest(String rsaPrivateKey,String fileName) {
        notEmpty(rsaPrivateKey,"缺少私钥参数或参数值为空");
        notEmpty(fileName,"缺少申请文件名参数或参数值为空");

        try {
            // Requests are decrypted with the private key, the reverse of licenses. The two
            // not-found exceptions must be caught before IOException because both are subclasses
            // of it.
            return extractByteData(rsaPrivateKey,false,FileUtil.readFileToByteArray(fileName),"解密申请文件数据时出错：" + fileName);
        }catch (FileNotFoundException | NoSuchFileException ex) {
                throw new BusinessException(ex,"找不到申请文件[{0}]",fileName);
        }catch (IOException ex) {
            throw new BusinessException(ex,"读取申请文件[{0}]数据时出错",fileName);
        }
    }

    public static String extractBase64Request(String rsaPrivateKey,String base64Request) {
        notEmpty(rsaPrivateKey,"缺少私钥参数或参数值为空");
        notEmpty(base64Request,"缺少base64数据参数或参数值为空");
        // Decoding happens outside extractByteData, so any exception it throws is not wrapped with
        // the decryption message.
        byte[] bytesData = RsaUtil.decodeBASE64(base64Request);
        return extractByteData(rsaPrivateKey,false,bytesData,"解密base64申请数据时出错");
    }

    public static String extractBase64License(String rsaPublicKey,String base64License) {
        notEmpty(rsaPublicKey,"缺少公钥参数或参数值为空");
        notEmpty(base64License,"缺少base64数据参数或参数值为空");
        byte[] bytesData = RsaUtil.decodeBASE64(base64License);
        return extractByteData(rsaPublicKey,true,bytesData,"解密base64许可证数据时出错");
    }


    /**
     * @param rsaKey 解密使用的RSA密钥，根据isPublicKey不同可能为公钥或私钥
     * @param isPublicKey true-公钥，false-私钥
     * @param byteData 待解密数据
     * @param exceptionMsg 抛出异常时使用
     * @return 解密后的字符串
     */
    public static String extractByteData(String rsaKey,boolean isPublicKey,byte[] byteData,String exceptionMsg) {
        // Every Exception, including runtime ones, is wrapped with the caller's message. Licenses
        // are encrypted with a private key, so they are read back here with isPublicKey true.
        try {
            return isPublicKey ? RsaUtil.decryptToStringByPublicKey(rsaKey, byteData) : RsaUtil.decryptToStringByPrivateKey(rsaKey, byteData);
        }catch (Exception ex){
            throw new BusinessException(ex,exceptionMsg);
        }
    }

    public static String extractFileLicense(String rsaPublicKey,String filename) {
        notEmpty(rsaPublicKey,"缺少公钥参数或参数值为空");
        notEmpty(filename,"许可证文件名为空");
        try {
            return extractByteData(rsaPublicKey,true,FileUtil.readFileToByteArray(filename),"解密许可证文件数据时出错：" + filename);
        }catch (FileNotFoundException | NoSuchFileException ex) {
            throw new BusinessException(ex,"找不到许可证文件[{0}]",filename);
        }catch (IOException ex) {
            throw new BusinessException(ex,"读取许可证文件[{0}]数据时出错",filename);
        }
    }


    private static void notEmpty(Object param,String errorMsg) {
        // Passes when param is non-null and is either not a String or a non-empty String. A Date
        // is therefore checked only for null.
        if ((param != null) && (!(param instanceof String) || !StringUtil.isEmpty((String) param))) return;
        throw new IllegalArgumentException(errorMsg);
    }


    public static String generateStandardJsonLicense(String rsaPrivateKey,String expire,String graceDays,String customerName,String appName,String excludedFunctions) {
        // The expire string is parsed with DATE_FORMAT before delegating, and the Date overload
        // then rejects a null result.
        return generateStandardJsonLicense(rsaPrivateKey, DateUtil.StringToDate(expire,DATE_FORMAT),graceDays,customerName,appName,excludedFunctions);
    }

    /**
     * @param rsaPrivateKey RSA私钥
     * @param expire 过期时间，最小精度为天，从此日期0点开始，系统将不能使用
     * @param graceDays 宽限期天数，超过过期时间后可使用的天数
     * @param customerName 客户名称
     * @param appName 应用名称
     * @param excludedFunctions 排除功能标识列表，使用','分隔
     * @return 返回json格式标准许可证数据
     */
    public static String generateStandardJsonLicense(String rsaPrivateKey, Date expire,String graceDays,String customerName,String appName,String excludedFunctions) {
        // graceDays and excludedFunctions are optional and are not validated here.
        notEmpty(rsaPrivateKey,"缺少私钥参数或参数值为空");
        notEmpty(expire,"缺少过期时间参数或参数值为空");
        notEmpty(customerName,"缺少客户名称参数或参数值为空");
        notEmpty(appName,"缺少应用名称参数或参数值为空");

        // The request is always read from license.req with the same private key, so glb also needs
        // that file even though it outputs no file.
        String requestJson = extractFileRequest(rsaPrivateKey,REQUEST_FILE_NAME);
        Food food = JSON.parseObject(requestJson, Food.class);
        food.setExpire(expire);
        // A non-numeric value makes parseInt throw NumberFormatException, a subclass of
        // IllegalArgumentException. When called from main, this shows usage and is rethrown.
        if (graceDays != null) food.setGraceDays(Integer.parseInt(graceDays));
        food.setAppName(appName);
        food.setExcludedFunctions(excludedFunctions);
        // When the request's environment is DEV, the customerName argument is ignored and fixed
        // developer values are used instead.
        if ("DEV".equalsIgnoreCase(food.getEnvironment())) {
            food.setCustomerName("Developers");
            food.setCustomerGuid("0");
            //从整个验证中去除如下信息验证
            food.setNet(null);
            food.setCpu(null);
            food.setMainboard(null);
            food.setOs(null);
        }else {
            food.setCustomerName(customerName);
        }



        // The pretty-printed text, whitespace included, is exactly what gets encrypted.
        String licenseJson = JSON.toJSONString(food, JSONWriter.Feature.PrettyFormat);
        log.debug("许可证：\n" + licenseJson);
        return licenseJson;
    }
    private static Date getOneMonthLater() {
        return DateUtil.addMonth(new Date(),1);
    }
    public static String generateDevJsonLicense(String rsaPrivateKey) {
        return generateDevJsonLicense(rsaPrivateKey,getOneMonthLater());
    }
    public static String generateDevJsonLicense(String rsaPrivateKey,String expire) {
        return generateDevJsonLicense(rsaPrivateKey,DateUtil.StringToDate(expire,DATE_FORMAT));
    }

    /**
     * Builds a DEV license from scratch without reading any request file, with zero grace days and
     * fixed app name and serial.
     */
    public static String generateDevJsonLicense(String rsaPrivateKey,Date expire) {
        notEmpty(rsaPrivateKey,"缺少私钥参数或参数值为空");
        notEmpty(expire,"缺少过期时间参数或参数值为空");

        Food food = new Food();
        food.setEnvironment("DEV");
        food.setExpire(expire);
        food.setGraceDays(0);
        food.setAppName("样例软件平台");
        food.setCustomerName("Developers");
        food.setCustomerGuid("0");
        //从整个验证中去除如下信息验证
        food.setNet(null);
        food.setCpu(null);
        food.setMainboard(null);
        food.setOs(null);
        food.setAppSerial("Ultimate");

        String licenseJson = JSON.toJSONString(food, JSONWriter.Feature.PrettyFormat);
        log.debug("许可证：\n" + licenseJson);
        return licenseJson;
    }

    public static String generateDevBase64License(String rsaPrivateKey) {
        return generateDevBase64License(rsaPrivateKey,getOneMonthLater());
    }

    public static String generateDevBase64License(String rsaPrivateKey,Date expire) {
        String jsonLicense = generateDevJsonLicense(rsaPrivateKey, expire);
        byte[] bytesLicense = encryptJsonLicenseToBytes(rsaPrivateKey,jsonLicense);
        String base64License = Base64.encodeBase64String(bytesLicense);
        log.info("bas64许可证：\n" + base64License);
        return base64License;
    }

    public static void generateDevFileLicense(String rsaPrivateKey,Date expire) {
        String jsonLicense = generateDevJsonLicense(rsaPrivateKey, expire);
        byte[] bytesLicense = encryptJsonLicenseToBytes(rsaPrivateKey,jsonLicense);
        saveFileLicense(bytesLicense);
    }


    /**
     * Encrypting with the private key is what lets holders of the public key decrypt the license
     * through extractFileLicense or extractBase64License.
     */
    private static byte[] encryptJsonLicenseToBytes(String rsaPrivateKey,String jsonLicense) {
        try {
            return RsaUtil.encryptByPrivateKey(rsaPrivateKey, jsonLicense);
        }catch (Exception ex){
            throw new BusinessException(ex,"加密许可证数据时出错");
        }
    }

    public static byte[] generateStandardByteLicense(String rsaPrivateKey, String expire, String graceDays, String customerName, String appName, String excludedFunctions) {
        String jsonLicense = generateStandardJsonLicense(rsaPrivateKey, expire, graceDays, customerName, appName, excludedFunctions);
        return encryptJsonLicenseToBytes(rsaPrivateKey,jsonLicense);
    }

    /**
     * Same payload as the file path, but returned as Base64 text instead of being written out.
     */
    public static String generateStandardBase64License(String rsaPrivateKey, String expire, String graceDays, String customerName, String appName, String excludedFunctions) {
        byte[] licenseData = generateStandardByteLicense(rsaPrivateKey, expire, graceDays, customerName, appName, excludedFunctions);
        return Base64.encodeBase64String(licenseData);
    }


    public static void generateStandardFileLicense(String rsaPrivateKey, String expire,String graceDays,String customerName,String appName,String excludedFunctions) {
        byte[] licenseData = generateStandardByteLicense(rsaPrivateKey, expire,graceDays, customerName,appName,excludedFunctions);
        saveFileLicense(licenseData);
    }

    /**
     * Always writes to license.lic; unlike generateDevBase64License, only the saved path is
     * logged, not the content.
     */
    private static void saveFileLicense(byte[] bytesLicense) {
        File file = null;
        try {
            file = FileUtil.writeByteArrayToFile(LICENSE_FILE_NAME,bytesLicense);
            log.info("已保存许可证文件：" + file.getAbsolutePath());
        }catch (UnsupportedEncodingException ex) {
            throw new BusinessException(ex,"转换许可证数据时使用的编码错误");
        }catch (IOException ex){
            // If the write itself threw, file is still null, so the path reported is built from
            // the bare file name.
            String path = file != null ? file.getAbsolutePath() : new File(LICENSE_FILE_NAME).getAbsolutePath();
            throw new BusinessException(ex,"将许可证数据写入文件[{0}]时出现错误",path);
        }
    }


    /**
     * index is the option's position, and its value must be the next argument. A value beginning
     * with "-" is refused, so "-g -1" fails here rather than being parsed as a number.
     */
    private static String getOptionValue(String[] args, int index) {
        if (index + 1 >= args.length) {
            throw new IllegalArgumentException(String.format("参数[%s]缺少值",args[index]));
        }
        String value = args[index + 1];
        if (value.startsWith(OPTION_TAG)) {
            throw new IllegalArgumentException(String.format("参数[%s]的值不能以%s开头：%s",args[index],OPTION_TAG,args[index + 1]));
        }
        return value;
    }
}
