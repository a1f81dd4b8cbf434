/*
 * Performs arithmetic on non-negative decimal numbers held as digit strings, converting them to
 * int arrays with the most significant digit first. Addition adds digit by digit from the right
 * with a carry, multiply adds the multiplicand to itself as many times as the multiplier's value,
 * and pow calls multiply repeatedly. The array add reuses the longer operand as its result, so
 * callers that add again must rebuild that operand.
 */
package seldevia;

/**
 *
 * This class provides methods that implement arithmetic operations
 * on big integers.
 *
 */
public class BigIntArithmetic {
	public static boolean debug = false;

    /**
     * An index of zero or less returns "1"; pow("12",2) computes "12" then "144". The base is the
     * multiplier each step, so it must parse as an int.
     */
    public static String pow (String base, int index) {
        String result = "1";

        if (debug) System.out.println("The operands of pow are " + base + "  " + index );

        for (int i=0; i < index; i++) {
            result = multiply(result, base);
        }

        return result;
    }

    public static String multiply (String multiplicand, String baseNumb) {
        if (debug) System.out.println("The operands for multiply are" + multiplicand + "  "
                                + baseNumb );

        // The cost grows with this value, not with its digit count; "0" leaves the result "0".
        int multiplier = Integer.parseInt(baseNumb);

        int[] operand1 = toArray(multiplicand);
        int[] result   = toArray("0");

        for (int i=0; i < multiplier; i++) {
            result = add(result, operand1);
            operand1 = toArray(multiplicand);  //reset the operand1, because add destroys it.
        }

        if (debug) System.out.println("The result of multiplying "
                                + multiplicand
                                + " * "
                                + baseNumb
                                + " is "
                                + toString(result)
                                );

        return toString(result);
    }

    /**
     * Each character must be a digit or parseInt throws; an empty string gives an empty array.
     */
    public static int[] toArray(String number) {
        int[]  digits = new int[number.length()];

        for (int i=0; i < number.length(); i++) {
            String digit = String.valueOf(number.charAt(i));
            digits[i] = Integer.parseInt(digit);
        }

        return digits;
    }

    public static int[] add(int[] operand1, int[] operand2) {
        int[] op1;
        int[] op2;

        int k, j;
        int sum = 0;
        int carry = 0;

        // op1 is the longer array and receives the sum in place; on equal lengths operand1 is
        // overwritten.
        if (operand1.length >= operand2.length) {
            k = operand1.length - 1;
            j = operand2.length - 1;
            op1 = operand1;
            op2 = operand2;
        } else {
            k = operand2.length - 1;
            j = operand1.length - 1;
            op1 = operand2;
            op2 = operand1;
        }

        // For 95 + 7: 5+7=12 stores 2 carrying 1, then 9+1=10 stores 0 carrying 1, giving [1,0,2].
        for (int i=k; i >= 0; i--) {
            if (j >= 0) {
                sum = op1[i] + op2[j] + carry;
            } else {
                if (carry > 0) {
                    sum = op1[i] + carry;
                } else {
                    sum = op1[i];
                }
            }
            carry = 0;
            String digits = Integer.toString(sum);

            // Digits and the carry never exceed 9 and 1, so a sum has at most two digits and the
            // carry is 0 or 1.
            if (digits.length() > 1) {
                op1[i] = sum % 10;
                carry = sum / 10;
            } else {
               op1[i] = sum;
            }

            j--;
        }

        int result[];

        // A final carry needs one more leading digit, so a new array is built; otherwise op1
        // itself is returned.
        if (carry != 0) {
            result = new int[op1.length + 1];
            result[0] = carry;
            for (int i=1; i < result.length; i++) {
                result[i] = op1[i-1];
            }
        } else {
            result = op1;
        }

        return result;
    }

    public static String toString(int[] number) {
        StringBuffer numb = new StringBuffer();

        for (int i=0; i < number.length; i++) {
            numb.append(number[i]);
        }

        return numb.toString();
    }

    public static String add(String operand1, String operand2) {
        int[] op1 = toArray(operand1);
        int[] op2 = toArray(operand2);
        int[] result = add(op1, op2);
        return toString(result);
    }
}
