package eu.valnevan.alfred.edge.example;

import eu.valnevan.alfred.edge.EnableAlfredEdge;
import eu.valnevan.alfred.edge.example.validators.DNSCacheValidator;

import java.lang.reflect.Array;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@EnableAlfredEdge
public class Application {

    private static final Logger log = LoggerFactory.getLogger(Application.class);

    public static void main(String[] args) {
	    // BlockHound is installed before the application starts, so blocking calls made during
	    // startup are also detected.
	    boolean blockHoundInstalled = blockHound();

        SpringApplication.run(Application.class, args);
        if (blockHoundInstalled) {
            log.info("BlockHound is installed ....");
        }

        new DNSCacheValidator().validateDNSCache();
    }

    //install blockhound (and return status)
	private static boolean blockHound() {
        // Only the value false, in any letter case, disables BlockHound; an unset property or any
        // other value leaves it on.
        String enabled = System.getProperty("blockhound.enabled", "true").toLowerCase();

        //if blockhound is disabled by property, don't even check if it is installed
        if("false".equals(enabled)) return false;

        try {
            // Loaded by name so that BlockHound stays optional on the classpath.
            Class<?> BlockHoundIntegration = Class.forName("reactor.blockhound.integration.BlockHoundIntegration");
            // empty integrations array, passed as the single varargs argument of install
            Object args = Array.newInstance(BlockHoundIntegration, 0);

            Class<?> BlockHound = Class.forName("reactor.blockhound.BlockHound");
            // install takes varargs, so it is looked up by the array type.
            BlockHound.getMethod("install", args.getClass()).invoke(null, args);

            //blockhound is installed
            return true;
        }catch(ClassNotFoundException cnfe){
            // blockhound is not installed (or else we will not be here)
            return false;
        }catch(Exception ee){
            log.error("Problem installing BlockHound", ee);
        }
        return false;
    }
}
