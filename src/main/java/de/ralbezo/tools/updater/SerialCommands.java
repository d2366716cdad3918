/*
 * Collects the int codes exchanged with the machine over the serial USB link, and the byte offsets
 * inside its machine-data block, so every class that uses the interface shares one set of values.
 * Every value lies in 0..255 and fits one unsigned byte, but Java's byte is signed: casting
 * 0b10100000 gives -96. A received byte must therefore be masked with 0xFF before it is compared
 * to these ints.
 */
package de.ralbezo.tools.updater;

/**
 * Diese Klasse stellt Konstanten zur Datenübertragung über die USB -
 * Schnittstelle bereit.
 * 
 */
public interface SerialCommands {

    // Steuer-Befehle
    public static final int UP = 0b00000001;

    /**
     * The seven control codes UP through RED each set a different single bit (1, 64, 16, 2, 8, 4,
     * 32), so no two overlap and several can be ORed into one byte, e.g. UP | GREEN = 5.
     */
    public static final int DOWN = 0b01000000;

    public static final int RIGHT = 0b00010000;

    public static final int LEFT = 0b00000010;

    public static final int RETURN = 0b00001000;

    public static final int GREEN = 0b00000100;

    public static final int RED = 0b00100000;

    // Befehle von der Fernbedienung
    public static final int REMOTE_UP = 0b10100000;

    /**
     * Remote codes run consecutively from 0xA0 (160) for REMOTE_UP to 0xA5 (165) for REMOTE_RED,
     * all above the decimal commands defined further down, the largest of which is 82.
     */
    public static final int REMOTE_DOWN = 0b10100001;

    public static final int REMOTE_LEFT = 0b10100010;

    public static final int REMOTE_RIGHT = 0b10100011;

    public static final int REMOTE_RETURN = 0b10100100;

    public static final int REMOTE_RED = 0b10100101;

    // USB-Protokoll
    public static final int REQUEST_PROTOCOL = 0b10110000;

    /**
     * The USB protocol codes from REQUEST_PROTOCOL to OPERATING_TIME_RESET occupy 0xB0 to 0xBB
     * (176 to 187); 0xB3 is not assigned in this interface.
     */
    public static final int SEND_MASCHINEDATA = 0b10110001;

    public static final int REQUEST_MACHINEDATA = 0b10110010;

    public static final int REMOTE_RATIO_VERT_MEASURE = 0b10110100;

    public static final int REMOTE_RATIO_HORI_MEASURE = 0b10110101;

    public static final int REMOTE_RATIO_VERT_CORRECT = 0b10110110;

    public static final int REMOTE_RATIO_HORI_CORRECT = 0b10110111;

    public static final int REQUEST_RATIO_VERT = 0b10111000;

    public static final int REQUEST_RATIO_HORI = 0b10111001;

    public static final int CHECKSUM_RESET = 0b10111010;

    public static final int OPERATING_TIME_RESET = 0b10111011;

    /**
     * PING is 0 and RESPOND_PING is 1, the same value as UP, so a byte of 1 on its own does not
     * tell the two apart.
     */
    public static final int PING = 0b00000000;

    public static final int RESPOND_PING = 0b00000001;

    // Allgemeine Befehle
    public static final int SERIAL_FLASH_WRITE = 12;

    public static final int SERIAL_STATUS = 24;

    public static final int SERIAL_ORIGIN = 27;

    public static final int SERIAL_CUTTING_START = 25;

    public static final int SERIAL_CUTTING_STOP = 26;

    public static final int SERIAL_FREE_MOVEMENT = 28;

    // Daten vom c.ut
    public static final int SERIAL_BUSY = 37;

    public static final int SERIAL_BYTES_CUTFILE = 38;

    public static final int SERIAL_BYTES_PROCESSED = 39;

    public static final int SERIAL_READ_SPEED = 40; // siehe auch 80

    public static final int SERIAL_SET_SPEED = 41; // siehe auch 81

    public static final int SERIAL_STEPS = 42;

    public static final int SERIAL_STEPS_COMPLETE = 43;

    public static final int SERIAL_DURATION = 44;

    public static final int SERIAL_DIRECT = 45;

    public static final int SERIAL_MAX_X = 46;

    public static final int SERIAL_MAX_Y = 47;

    public static final int SERIAL_BUTTON = 48;

    public static final int SERIAL_HW = 49;

    public static final int SERIAL_POWER_FACTOR = 50;

    public static final int SERIAL_READ_POWER = 51;

    public static final int SERIAL_SET_POWER = 52;

    public static final int SERIAL_READY = 53;

    /**
     * TRANSMIT_CUTFILE is 23, numbered apart from its neighbours, which lie in the 37..55 range.
     */
    public static final int TRANSMIT_CUTFILE = 23;

    public static final int EXTRACT_CUTFILE = 55;

    /**
     * START_BOOTLOADER (0xE0, 224) and NOP (255, the largest unsigned byte value) sit in the top
     * range, clear of every other code here.
     */
    public static final int START_BOOTLOADER = 0b11100000;

    public static final int NOP = 0b11111111;

    public static final int SERIAL_READ_RAMP = 80;

    public static final int SERIAL_SET_RAMP = 81;

    public static final int SERIAL_READ_ORIGIN = 82;

    // Positionen in den Maschinendaten
    public static final int VERSIONTYPE = 0;

    /**
     * From here on the constants are indices into the machine-data bytes, not command codes;
     * VERSIONTYPE is index 0.
     */
    public static final int YEAR = 1;

    public static final int MONTH = 2;

    public static final int BOARD_VERSION = 3;

    public static final int MOTOR_VERSION = 4;

    public static final int FLASH_VERSION = 5;

    public static final int HEAT_WIRE_COOLING = 6;

    public static final int POWER_ADAPTER = 7;

    public static final int MASCHINE_NUMBER_H = 8;

    public static final int MASCHINE_NUMBER_L = 9;

    public static final int RATIO_H = 10;

    public static final int RATIO_L = 11;

    public static final int OFFSET = 12;

    public static final int RESOLUTION = 13;

    public static final int HEAT_WIRE_POWER = 14;

    public static final int MOTOR_CLOCK_H = 15;

    public static final int MOTOR_CLOCK_L = 16;

    public static final int OPERATION_TIME_1 = 17;

    public static final int OPERATION_TIME_2 = 18;

    public static final int OPERATION_TIME_3 = 19;

    public static final int OPERATION_TIME_4 = 20;

    public static final int RATIO_H_H = 21;

    public static final int RATIO_H_L = 22;

    public static final int OFFSET_H = 23;

    public static final int CHECKSUM_ERRORS_H = 24;

    public static final int CHECKSUM_ERRORS_L = 25;

    /**
     * X and Y positions each take four consecutive indices, X at 26..29 and Y at 30..33; FILE_SIZE
     * likewise spans 38..41.
     */
    public static final int XPOS_MSB = 26;

    public static final int XPOS_H = 27;

    public static final int XPOS_L = 28;

    public static final int XPOS_LSB = 29;

    public static final int YPOS_MSB = 30;

    public static final int YPOS_H = 31;

    public static final int YPOS_L = 32;

    public static final int YPOS_LSB = 33;

    public static final int STEP_DISTANCE_X_H = 34;

    public static final int STEP_DISTANCE_X_L = 35;

    public static final int STEP_DISTANCE_Y_H = 36;

    public static final int STEP_DISTANCE_Y_L = 37;

    public static final int FILE_SIZE_MSB = 38;

    public static final int FILE_SIZE_H = 39;

    public static final int FILE_SIZE_L = 40;

    public static final int FILE_SIZE_LSB = 41;

    /**
     * POWER_FACTOR is the highest index, so a machine-data array needs at least 43 bytes for every
     * index here to be valid.
     */
    public static final int POWER_FACTOR = 42;
}
