package com.ralrerio.gcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PairingCodeValidatorTest {
    @Test
    public void lastDigitIsTheServiceAndLengthIsChecked() {
        PairingCodeValidator v = new PairingCodeValidator();
        assertTrue(v.resolve(123451, false));
        assertEquals(1, v.getServiceId());
        assertFalse(v.resolve(12341, true));        // five digits
        assertFalse(v.resolve(1234567891, true));   // ten digits
        assertEquals(-1, v.getServiceId());
    }

    @Test
    public void customServiceOnlyWhenAllowed() {
        PairingCodeValidator v = new PairingCodeValidator();
        assertFalse(v.resolve(654320, false));
        assertTrue(v.resolve(654320, true));
        assertEquals(0, v.getServiceId());
    }
}
