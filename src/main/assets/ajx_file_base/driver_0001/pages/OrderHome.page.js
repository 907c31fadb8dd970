// The driver's home page; the AJX engine runs it.
export default {};
